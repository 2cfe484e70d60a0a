package com.bravador;

/** Stand-in for the camera library's hardware probe (the JNI class com.bravador.Hardward). */
public class Hardward {
    /** 1 when the JVM runs on a 64-bit CPU, else 0. */
    public static int is64bitCPU() {
        return System.getProperty("os.arch", "").contains("64") ? 1 : 0;
    }
}
