/*
 * Declares static entry points into a native library that is loaded once when the class is first
 * initialized. Apart from the static initializer, every method here is native, so the Java side
 * only fixes names and signatures and all behaviour lives in that library. Many methods return a
 * long that later calls take back as their first argument, and arrays are passed in so that native
 * code can read or fill caller-owned memory. The load result is kept in m_bLoaded as 1 or 0.
 */
package renvirex.sdk;

public class p2ptransdk
{
    /**
     * Static initializers and static blocks run in textual order, so this zero is assigned first
     * and the block below then overwrites it.
     */
    private static int m_bLoaded = 0;
    
    /**
     * Runs once, on first use of the class, before any native method can be called; loadLibrary
     * maps the bare name to the platform file name, for example libp2ptransdk.so on Linux, and
     * searches the library path.
     */
    static
    {
        try
        {
            // Only UnsatisfiedLinkError is caught here; any other error thrown by the load escapes
            // the block and fails class initialization.
            System.loadLibrary("p2ptransdk");
            m_bLoaded = 1;
        }
        catch (UnsatisfiedLinkError e)
        {
            // The error is printed rather than rethrown, so the class still initializes, but any
            // later native call then throws UnsatisfiedLinkError because no implementation is
            // bound.
            e.printStackTrace(System.out);
            m_bLoaded = 0;
        }
    }
    
    /**
     * These are compile-time constants, which Java copies into every class that reads them, so
     * changing a value here only takes effect once the callers are recompiled.
     */
    public static final int BUFFERSIZE_CMDIN = 200;
    public static final int BUFFERSIZE_CMDOUT = 200;
    public static final int BUFFERSIZE_SPEAKIN = 1;
    public static final int BUFFERSIZE_SPEAKOUT = 40;
    public static final int BUFFERSIZE_STREAMOUT = 1;
    
    /**
     * Kept as a single string, and no method in this class parses it.
     */
    public static final String DEFAULTSERVER = "203.0.113.10-6000";
    
    /**
     * P2PNATSetDetectParam takes two int timeouts whose parameter names match these constants; the
     * units are not stated here.
     */
    public static final int TIMEOUT_PUNCH = 6000;
    public static final int TIMEOUT_RELAY = 10000;
    
    /**
     * GetIPSet returns a long, and the next four methods each take a long named handle; the byte
     * array and bufsize pair gives native code a caller-allocated buffer together with its stated
     * capacity.
     */
    public static native long GetIPSet();
    public static native int IPSetGetCount(long handle);
    public static native int IPSetGetFirst(long handle,byte[] buf,int bufsize);
    public static native int IPSetGetNext(long handle,byte[] buf,int bufsize);
    public static native int ReleaseIPSet(long handle);
    
    
    public static native int InitP2P(String LocalAddr);

    public static native int DeInitP2P();
    public static native int InitFrameDecoderLib();
    public static native int DeInitFrameDecoderLib();
    public static native int P2PSetLocalAddr(int nPeerType, String LocalAddr, int nLocalPort);
    public static native int P2PSetSearchAddr(String LocalAddr, int nLocalPort);
    public static native int P2PStartSearchServer(String LocalAddr, int nLocalPort);
    public static native int P2PStopSearchServer();
    public static native int P2PStartSearchClient(long nClient, int nPeerType);
    public static native int P2PStopSearchClient();
    public static native int P2PClientScan(int nPeerType);
    /**
     * The first parameter is named nIPSet and has the same long type that GetIPSet returns.
     */
    public static native long P2PCreateClient(long nIPSet, int nPeerType, int nMode, int HeaderSize, int bConn);
    public static native int P2PClientIsLogined(long hClient);
    public static native int P2PClientSearch(long hClient);
    public static native int P2PClientLogin(long hClient, int nConnType, String UID, int nListenerUID, int nInfo, String Name, String Psw, String SvrUID, int bLogin);
    public static native int P2PClientLogout(long hClient);
    public static native int P2PClientReconnect(long hClient, int nConnType, int nInfo);
    public static native int P2PClientSetAddr(long hClient, int nConnType, String strAddr, int nPort);
    public static native int P2PClientSetServerAddr(long hClient, int nConnType, String strServerIP, int nServerPort);
    public static native int P2PClientGetRemoteID(long hClient, byte[] UID, int nInfo);
    
    /**
     * Java arrays are passed by reference across JNI, so native code can change buf in place as
     * well as return an int.
     */
    public static native int Encrypt(String pwd, byte[] buf);
    public static native int Decrypt(String pwd, byte[] buf);
    
    /**
     * Java has no out parameters, so these two return their results through the caller-supplied
     * int arrays nTime and nHL.
     */
    public static native int HL2Time(int nHL, int nOption, int[] nTime);
    public static native int Time2HL(int bYear, int bMonth, int bDay, int bHour, int bMinute, int bSecond, int nOption, int[] nHL);

    public static native long P2PCreateSearchSession(long nClient, String UID);
    /**
     * hFrameDecoder has the long type returned by P2PCreateFrameDecoder, and bSyncLen travels
     * alongside the sync array.
     */
    public static native long P2PCreateSession(long nClient, int bType, long hFrameDecoder, byte[] sync, int bSyncLen, int bDecoder, int bCB);
    public static native int P2PSessionCheck(long hSession, int bDecoder);
    public static native int P2PSessionSend(long hSession, byte[] buf, int bufsize);
    public static native int P2PClientSend(long hClient, int bSendType, int GroupID, byte[] buf, int bufsize);
    
    /**
     * P2PSStop takes no argument, so the native side must keep whatever state P2PSStart set up
     * until it is called.
     */
    public static native long P2PSStart(int nLocalPort);
    public static native long P2PSSessionGetClient(long hClient);
    public static native int P2PSSessionSend(long hClient, byte[] buf, int bufsize);
    public static native int P2PSClientSend(long hClient, int bSendType, int GroupID, byte[] buf, int bufsize);
    public static native int P2PSStop();
    
    /**
     * Reads from the pYUV bytes and writes into the caller-supplied pRGB int array.
     */
    public static native int P2PYUV2RGB(byte[] pYUV,int[] pRGB,int nWid,int nHei);
    
    public static native int P2PReleaseResultData(long hClient);
    /**
     * Each getter fills a caller-allocated array, and the int beside it gives how many elements
     * the native side may use.
     */
    public static native int P2PGetResultIntData(long hClient, int[] pData, int nCount);
    public static native int P2PGetResultHeader(long hClient, byte[] pHeader, int headerSize);
    public static native int P2PGetResultByteData(long hClient, byte[] pData, int nCount);
    public static native int P2PGetResultHeaderLength(long hClient);
    
    /**
     * The long returned here has the type taken as hFrame by the decode, query and delete methods
     * below.
     */
    public static native long P2PCreateFrameDecoder(int nBMP, int nWidth, int nHeight);
    public static native int P2PFrameDecode(long hFrame, byte[] pFrameBuffer, int nLen, int nSeq);
    public static native int P2PDeleteFrameDecoder(long hFrame);
    
    public static native int P2PFrameGetObject(long hFrame);
    public static native int P2PFrameGetLength(long hFrame);
    public static native int P2PFrameGetData(long hFrame, byte[] pData, int nCount);
    public static native int P2PFrameGetMsg(long hFrame);
    public static native int P2PFrameGetUserData(long hFrame);
    
    /**
     * The methods that follow take a long named hReader, which has the type that P2PCreateReader
     * returns.
     */
    public static native long P2PCreateReader();
    public static native long P2PReaderGetFrame(long hReader);
    public static native int P2PReaderFreeFrame(long hReader);
    public static native int P2PReaderGetSize(long hReader);
    
    public static native int P2PDeleteObject(long hObj);
    public static native int P2PGetObjectType(long hObj);
    public static native int P2PGetReceiveRate();
    
    public static native long PLCreate();
    public static native int PLDelete(long dwData);
    public static native int PLLock(long hPL);
    public static native int PLUnLock(long hPL);
    
    public static native int P2PWakeup(int bConnType, String strDestIP, int nDestPort, String strServerUID);
    
    public static native int P2PNATSetType(int bNATType);
    public static native int P2PNATSetLocalAddr(int nLocalIP, String strLocalUID);
    public static native int P2PNATSetServerAddr(int bIPorUID, String strServerIP, String strServerUID, int nServerPort, int nStartPort);
    public static native int P2PNATDetect();
    public static native int P2PNATSetDetectParam(int nPunchTimeout, int nRelayTimeout);
    public static native int P2PNATClientEnd();
    public static native int P2PNATClientStart(long hClient);

     
    public static native int P2PGetLive(int bConnType, String strDestIP, int nDestPort, String strServerUID);

    public static native int P2PSetYOffset(long dwClient,int bOffset);

    //MP4 File
    public static native long MP4Open(String szFileName,int nWidth,int nHeight);
    /**
     * Each of these takes a long dwObj of the type returned by MP4Open on the line above.
     */
    public static native int MP4AddFrame(long dwObj,byte[] buf,int bufsize);
    public static native int MP4SetFrameRate(long dwObj,int nFrameRate);
    public static native int MP4Flush(long dwObj);
    public static native int MP4Tell(long dwObj);
    public static native int MP4Close(long dwObj);

    /**
     * AEEncode reads buf_in and writes into buf_out, with size_out passed alongside that output
     * array.
     */
    public static native long AECreate(int sample_rate, int debug_level);
    public static native int AEEncode(long dwObj, byte[] buf_in, byte[] buf_out, int size_out);
    public static native int AEDelete(long dwObj);

    /**
     * The AVI calls take dwObj as a long, the type returned by AVIOpen.
     */
    public static native long AVIOpen(String szFileName);
    public static native int AVISetBitRate(long dwObj,int nBitRate);
    public static native int AVISetImageSize(long dwObj,int nWidth,int nHeight);
    public static native int AVIAddVideo(long dwObj,int bIFrame,byte[] buf,int bufsize);
    public static native int AVITell(long dwObj);
    public static native int AVIClose(long dwObj);
    public static native int AVIFlush(long dwObj);
    public static native int AVIAddAudio(long dwObj,byte[] buf,int bufsize);

    /**
     * getvariables and updateimage pass Java objects, whose fields native code can read or set
     * through JNI, while snapshot writes its result into the caller-supplied buf.
     */
    public static native int init(int nMode);
    public static native int release();
    public static native long create(int nType);
    public static native int delete(long dwObj);
    public static native int setwin(long dwObj,int nX,int nY,int nWidth,int nHeight,float fScale);
    public static native int setview(long dwObj,float fX,float fY,float fZ,float fW);
    public static native int setviewangle(long dwObj,float fAngle);
    public static native int setcamera(long dwObj,float fX,float fY,float fZ);
    public static native int setmask(long dwObj,float fX,float fY,float fZ,float fW);
    public static native int enablemask(long dwObj,int bEnable);
    public static native int getvariables(long dwObj,VariableInfo info);
    public static native int updateimage(ImageInfo info,byte[] buf);
    public static native int drawimage(long dwObj,int nIndex);
    public static native int drawframe(int nX,int nY,int nWidth,int nHeight);
    public static native int snapshot(int nX,int nY,int nWidth,int nHeight,byte[] buf);
}
