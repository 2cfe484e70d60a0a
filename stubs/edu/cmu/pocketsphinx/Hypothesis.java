// Stand-in for pocketsphinx's Hypothesis (in net.sf.jali:jali-cmusphinx a wrapper over the native
// decoder's result, whose library is not served): the words recognised so far.
// The build's own classes come before that jar on the classpath, so this one is used.
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
