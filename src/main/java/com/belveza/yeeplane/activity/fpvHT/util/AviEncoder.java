/*
 * Records JPEG frames into an AVI file on a dedicated thread, driven by a status field that caller
 * threads and run share under this object's monitor. A caller calls openNewFile, then feed for
 * each frame while encoding, then closeFile; kill stops the thread. run opens the file and writes
 * the header template. For each queued frame it decodes the JPEG, rotates it if needed, resizes it
 * to 640x480, re-encodes it and writes it as a padded chunk. After closeFile it drains the queue,
 * writes the index and patches sizes and frame counts into the file header. The listener hears
 * about readiness, completion and errors.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.cv.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AviEncoder extends Thread{
    /**
     * Error codes passed to onEncodingError; they share numbers with the status values but are a
     * separate set.
     */
    private static final int ILLEGAL_ENCODER_STATUS_CHANGE = 2;
    private static final int FAIL_TO_OPEN_NEW_FILE = 1;
    private static final int FILE_ALREADY_EXIST = 0;
    private static final int FAIL_TO_WRITE_FILE = 3;
    /**
     * Static, so shared by every encoder: FRAME_INTERVAL is microseconds per frame, 1000000/FPS,
     * so the default 10 fps gives 100000.
     */
    private static int FPS = 10;
    private static int FRAME_INTERVAL = 100000;
    /**
     * Status flow: IDLE, then NEW from openNewFile, ENCODING once run opens the file,
     * MOVI_FINISHED from closeFile, IDX_FINISHED after writeIdx, and back to IDLE after the header
     * patch; errors and reset also return to IDLE.
     */
    private static final int MOVI_FINISHED = 3;
    private static final int ENCODING = 2;
    private static final int NEW = 1;
    private static final int IDLE = 0;
    private static final int IDX_FINISHED = 4;
    /**
     * Byte positions of little-endian 32-bit fields that are patched, either in aviHead before it
     * is written or in the finished file; OFFSET_MOVI_SIZE lies past aviHead, inside moviHead,
     * which is written right after it.
     */
    static final int OFFSET_WIDTH_STRF = 176;
    static final int OFFSET_IMAGE_SIZE = 192;
    static final int OFFSET_HEIGHT_STRF = 180;
    static final int OFFSET_HEIGHT_AVIH = 68;
    static final int OFFSET_WIDTH_AVIH = 64;
    static final int OFFSET_FRAMEINTERVAL_STRL = 128;
    static final int OFFSET_FRAME_NUM_STRH = 140;
    static final int OFFSET_MOVI_SIZE = 318;
    static final int OFFSET_FRAMEINTERVAL_AVIH = 32;
    static final int OFFSET_FRAME_NUM_AVIH = 48;
    static final int OFFSET_FILE_SIZE = 4;

    /**
     * RIFF AVI header template, declaring 640x480 frames. The OFFSET_* constants index into this
     * array, so its layout must not shift.
     */
    static final byte[] aviHead = {82, 73, 70, 70, 38, -87, 9, 0, 65, 86, 73, 32, 76, 73, 83, 84, 38, 1, 0, 0, 104, 100, 114, 108, 97, 118, 105, 104, 56, 0, 0, 0, -96, -122, 1, 0, 93, 62, 1, 0, 0, 0, 0, 0, 16, 1, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, -128, 2, 0, 0, -32, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 76, 73, 83, 84, 116, 0, 0, 0, 115, 116, 114, 108, 115, 116, 114, 104, 56, 0, 0, 0, 118, 105, 100, 115, 77, 74, 80, 71, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -96, -122, 1, 0, 64, 66, 15, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 115, 116, 114, 102, 40, 0, 0, 0, 40, 0, 0, 0, -128, 2, 0, 0, -32, 1, 0, 0, 1, 0, 24, 0, 77, 74, 80, 71, 0, 16, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 76, 73, 83, 84, 94, 0, 0, 0, 115, 116, 114, 108, 115, 116, 114, 104, 56, 0, 0, 0, 97, 117, 100, 115, 1, 0, 0, 0, 1, 0, 0, 0, 64, 31, 0, 0, 0, 0, 0, 0, 125, 0, 0, 0, 64, 66, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 115, 116, 114, 102, 18, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, -128, 62, 0, 0, 2, 0, 16, 0, 0, 0};
    /**
     * List header that precedes the frame chunks; its size bytes are a placeholder overwritten in
     * the file by rewriteAviHead.
     */
    static byte[] moviHead = {76, 73, 83, 84, 4, -90, 9, 0, 109, 111, 118, 105};
    static final byte[] width_12W = {-64, 1, 0, 0};
    static final byte[] height_12W = {0, 1, 0, 0};
    static final byte[] image_size_12W = {0, 64, 5, 0};
    static final byte[] width_30W = {-128, 2, 0, 0};
    static final byte[] height_30W = {-32, 1, 0, 0};
    static final byte[] image_size_30W = {0, 16, 14, 0};
    static final byte[] width_15W = {-64, 2, 0, 0};
    static final byte[] height_15W = {32, 1, 0, 0};
    static final byte[] image_size_15W = {0, -64, 6, 0};
    /**
     * Chunk id written before each frame, followed by its padded size in writeFrameData.
     */
    static byte[] frameHead = {48, 48, 100, 99};
    /**
     * Index chunk header; writeIdx overwrites bytes 4 to 7 with 16 times the frame count, changing
     * this static array for every encoder.
     */
    static byte[] idxHead = {105, 100, 120, 49, -32, 1, 0, 0};
    /**
     * Prefix of each 16-byte index entry; writeIdx appends the chunk offset and size.
     */
    static byte[] idxEntryHead = {48, 48, 100, 99, 16, 0, 0, 0};
    /**
     * Zero padding source; calculateBytesToFill returns at most 255, so 256 bytes always suffice.
     */
    private byte[] dummy = new byte[256];
    /**
     * Filled by feed on caller threads and drained by run.
     */
    private Queue<FrameBufferPool.FrameBuffer> frames = new LinkedBlockingQueue<>();
    /**
     * Padded payload size of each written frame, in file order, for the index and the header
     * totals.
     */
    private List<Integer> frameSizes = new ArrayList<>();
    private int status;
    private boolean running;
    private String filename;
    private File file;
    private FileOutputStream fos;
    private AviEncoderListener listener;
    private boolean reversed;
    private Matrix reverseMatrix = new Matrix();
    public AviEncoder(){
        status = IDLE;
        // Built once and reused for every frame while reversed is set.
        reverseMatrix.postRotate(180);
    }

    /**
     * Affects only headers written after the call, since it rewrites the static aviHead; an fps of
     * 0 makes the division throw ArithmeticException.
     */
    public static void setFPS(int fps) {
        FPS = fps;
        setFrameInterval();
    }

    private static void setFrameInterval() {
        Log.e("avi encoder","fps "+FPS);
        FRAME_INTERVAL = 1000000/FPS;
        // Lowest byte first: at 10 fps, 100000 is 0x000186A0, giving A0, 86, 01, 00.
        byte[] frameInterval = new byte[4];
        frameInterval[0] = (byte)(FRAME_INTERVAL & 0x000000FF);
        frameInterval[1] = (byte)((FRAME_INTERVAL & 0x0000FF00)>>8);
        frameInterval[2] = (byte)((FRAME_INTERVAL & 0x00FF0000)>>16);
        frameInterval[3] = (byte)((FRAME_INTERVAL & 0xFF000000)>>24);
        // The same interval goes into the main header and the stream header.
        for (int i = 0; i != 4; ++i) {
            aviHead[i+OFFSET_FRAMEINTERVAL_AVIH] = frameInterval[i];
            aviHead[i+OFFSET_FRAMEINTERVAL_STRL] = frameInterval[i];
        }
        // The header array already holds the 30W (640x480) frame and image sizes that every frame
        // is resized to; at 13 fps they are written again.
        if(FPS==13){
            for (int j = 0; j != 4; ++j) {
                aviHead[j+OFFSET_WIDTH_AVIH] = width_30W[j];
                aviHead[j + OFFSET_HEIGHT_AVIH] = height_30W[j];
                aviHead[j + OFFSET_WIDTH_STRF] = width_30W[j];
                aviHead[j + OFFSET_HEIGHT_STRF] = height_30W[j];
                aviHead[j + OFFSET_IMAGE_SIZE] = image_size_30W[j];
            }
        }
    }

    public void setReversed(Boolean reversed) {
        this.reversed = reversed;
    }

    public void setAviEncoderListener(AviEncoderListener listener){
        this.listener = listener;
    }

    public void setFrameRate(int rate){

    }
    public void setVideoWidth(int width){

    }
    public void setVideoHeight(int height){

    }
    @Override
    public void run() {
        running = true;
        while (running){
            try {
                // Sleeps until openNewFile or kill notifies; the status is checked under the lock,
                // so an openNewFile that comes first is not lost. Any state other than NEW after
                // waking is reported as an illegal change and reset to IDLE.
                if(status == IDLE || status == NEW){
                    synchronized (this){
                        while (status == IDLE && running)
                            wait();
                    }
                    if(status == NEW){
                        // An existing file with the generated name ends this attempt with
                        // FILE_ALREADY_EXIST; there is no retry with another name.
                        filename = FileUtil.generateFilename(1);
                        file = new File(FileUtil.VIDEO_PATH+"/"+filename);
                        if(file.exists()){
                            if(listener!=null)
                                listener.onEncodingError(FILE_ALREADY_EXIST);
                            reset();
                        }else {
                            try {
                                file.createNewFile();
                                fos = new FileOutputStream(file);
                                writeHead();
                                status = ENCODING;
                                if(listener!=null)
                                    listener.onReadyToEncode();
                            } catch (IOException e) {
                                e.printStackTrace();
                                if(listener!=null)
                                    listener.onEncodingError(FAIL_TO_OPEN_NEW_FILE);
                                reset();
                            }
                        }
                    }else {
                        if(listener!=null)
                            listener.onEncodingError(ILLEGAL_ENCODER_STATUS_CHANGE);
                        reset();
                    }

                }else if(status == ENCODING || (status == MOVI_FINISHED && !frames.isEmpty())){
                    // feed and closeFile notify while holding the lock, so rechecking here under
                    // the lock means neither can slip in between the check and wait. Once status
                    // is MOVI_FINISHED, the remaining frames are drained without waiting.
                    if(frames.isEmpty()){
                        synchronized (this){
                            if (frames.isEmpty() && status == ENCODING)
                                wait();
                        }
                    }else {

                        FrameBufferPool.FrameBuffer frame = frames.poll();
                        if(frame==null){
                            continue;
                        }
                        Bitmap origin = BitmapFactory.decodeByteArray(frame.bytes(),0,frame.size());
                        Log.d("resize","origin: "+origin);
                        // decodeByteArray gives null for bytes it cannot decode; such a frame is
                        // freed and dropped, so it never gets an index entry.
                        if(origin==null){
                            frame.free();
                            continue;
                        }
                        Bitmap resizedBitmap;
                        if(reversed){
                            // Rotation is applied before resizing, so the output is always 640x480
                            // either way.
                            Bitmap reversed = Bitmap.createBitmap(origin,0,0,origin.getWidth(),origin.getHeight(),reverseMatrix,true);
                            resizedBitmap = ImageUtil.resize(reversed,640,480);
                            reversed.recycle();
                        }else {
                            resizedBitmap = ImageUtil.resize(origin,640,480);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Compressed into memory first because the chunk size must be written
                        // before the data.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);
                        byte[] encoded = baos.toByteArray();

                        origin.recycle();
                        resizedBitmap.recycle();
                        int jpgSize = encoded.length;
                        // Example: a 1000-byte JPEG gets 16 bytes of padding, so its chunk size
                        // field reads 1016 and the chunk with its 8-byte header takes 1024 bytes.
                        int dummyBytes = calculateBytesToFill(jpgSize);
                        try {
                            writeFrameData(encoded,jpgSize+dummyBytes,dummyBytes);
                        } finally {
                            // The buffer is freed even when the write throws, before the
                            // IOException handler calls reset.
                            frame.free();
                        }
                    }
                }else if(status == MOVI_FINISHED && frames.isEmpty()){
                    // The stream is closed before rewriteAviHead reopens the file, so every
                    // written byte is in the file before the header is patched.
                    writeIdx();
                    fos.flush();
                    fos.close();
                }

                // writeIdx sets IDX_FINISHED, so this runs in the same pass that wrote the index.
                if(status == IDX_FINISHED){
                    rewriteAviHead();
                    reset();
                    if(listener!=null)
                        listener.onFinishEncoding();
                }


            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // A failed write ends the recording: the listener is told and the encoder goes
                // back to IDLE instead of retrying the same step.
                e.printStackTrace();
                if(listener!=null)
                    listener.onEncodingError(FAIL_TO_WRITE_FILE);
                reset();
            }
        }
    }

    /**
     * Returns to IDLE and frees queued frames and drops recorded sizes under the monitor, so feed
     * and openNewFile see a consistent state.
     */
    private void reset() {
        synchronized (this){
            status = IDLE;
            for (FrameBufferPool.FrameBuffer frame : frames)
                frame.free();
            frames.clear();
            frameSizes.clear();
        }
    }

    /**
     * Frame chunks follow these two headers directly, and the index goes after the last chunk.
     */
    private void writeHead() throws IOException {
        fos.write(aviHead);
        fos.write(moviHead);
    }

    /**
     * fos.write(int) keeps only the low 8 bits, so the shifted values write the size lowest byte
     * first. frameSize counts the JPEG plus padding, so each chunk takes frameSize+8 bytes, a
     * multiple of 256.
     */
    private void writeFrameData(byte[] frame,int frameSize,int fillSize) throws IOException {
        frameSizes.add(frameSize);
        fos.write(frameHead);
        fos.write(frameSize&0x000000FF);
        fos.write((frameSize&0x0000FF00)>>8);
        fos.write((frameSize&0x00FF0000)>>16);
        fos.write((frameSize&0xFF000000)>>24);
        fos.write(frame,0,frame.length);
        if(fillSize>0) {
            fos.write(dummy, 0, fillSize);
        }
    }

    /**
     * Entry offsets count from the list's type fourcc after its size field, so the first chunk is
     * at 4 and each next one starts frameSize+8 later. Example: sizes 1016 and 504 give offsets 4
     * and 1028, and chunkSize 32.
     */
    private void writeIdx() throws IOException {
        int chunkSize = 16*frameSizes.size();
        idxHead[4] = (byte)(chunkSize&0x000000FF);
        idxHead[5] = (byte)((chunkSize&0x0000FF00)>>8);
        idxHead[6] = (byte)((chunkSize&0x00FF0000)>>16);
        idxHead[7] = (byte)((chunkSize&0xFF000000)>>24);
        fos.write(idxHead);
        byte[] index = new byte[4];
        byte[] size = new byte[4];
        int lastFrameEnd = 4;
        for(int i = 0; i!=frameSizes.size(); ++i){
            fos.write(idxEntryHead);
            index[0] = (byte)(lastFrameEnd&0x000000FF);
            index[1] = (byte)((lastFrameEnd&0x0000FF00)>>8);
            index[2] = (byte)((lastFrameEnd&0x00FF0000)>>16);
            index[3] = (byte)((lastFrameEnd&0xFF000000)>>24);
            int frameSize = frameSizes.get(i);
            size[0] = (byte)(frameSize&0x000000FF);
            size[1] = (byte)((frameSize&0x0000FF00)>>8);
            size[2] = (byte)((frameSize&0x00FF0000)>>16);
            size[3] = (byte)((frameSize&0xFF000000)>>24);
            fos.write(index);
            fos.write(size);
            lastFrameEnd+=(frameSize+8);
        }
        status = IDX_FINISHED;
    }

    /**
     * Patches the RIFF size, the frame count in both headers and the list size in place. If the
     * file no longer exists, nothing is patched, but run still reports onFinishEncoding.
     */
    private void rewriteAviHead() throws IOException {
        File file = new File(FileUtil.VIDEO_PATH+"/"+filename);
        if(file.exists()){
            RandomAccessFile raf = new RandomAccessFile(file,"rw");
            int filesize = 0;
            for(int i = 0; i!=frameSizes.size(); ++i){
                filesize+=frameSizes.get(i);
            }
            // 326 is the 306 header bytes after the RIFF size field (OFFSET_MOVI_SIZE 318 minus
            // the 8-byte start and the 4-byte list size), plus 12 bytes of moviHead and the 8-byte
            // index header. Example: sizes 1016 and 504 give data 1536, RIFF size 1536+326+32=1894
            // and list size 1540.
            filesize+=(8*frameSizes.size());
            int moviDataSize = filesize;
            filesize += 290 +16*frameSizes.size()+ 36;
            byte[] fileSize = new byte[4];
            fileSize[0] = (byte)(filesize&0x000000FF);
            fileSize[1] = (byte)((filesize&0x0000FF00)>>8);
            fileSize[2] = (byte)((filesize&0x00FF0000)>>16);
            fileSize[3] = (byte)((filesize&0xFF000000)>>24);

            raf.seek(OFFSET_FILE_SIZE);
            raf.write(fileSize);
            int frameNum = frameSizes.size();
            byte[] frameNumBytes = new byte[4];
            frameNumBytes[0] = (byte)(frameNum&0x000000FF);
            frameNumBytes[1] = (byte)((frameNum&0x0000FF00)>>8);
            frameNumBytes[2] = (byte)((frameNum&0x00FF0000)>>16);
            frameNumBytes[3] = (byte)((frameNum&0xFF000000)>>24);
            raf.seek(OFFSET_FRAME_NUM_AVIH);
            raf.write(frameNumBytes);
            raf.seek(OFFSET_FRAME_NUM_STRH);
            raf.write(frameNumBytes);
            // The list size includes the 4-byte type fourcc, which no frame chunk covers.
            int movilistsize = moviDataSize+4;
            byte[] movilist = new byte[4];
            movilist[0] = (byte)(movilistsize&0x000000FF);
            movilist[1] = (byte)((movilistsize&0x0000FF00)>>8);
            movilist[2] = (byte)((movilistsize&0x00FF0000)>>16);
            movilist[3] = (byte)((movilistsize&0xFF000000)>>24);
            raf.seek(OFFSET_MOVI_SIZE);
            raf.write(movilist);
            raf.close();
        }
    }

    // Number of padding bytes so that (size + padding) % 256 == 248
    private int calculateBytesToFill(int size){
        // Example: n=250 needs 256-250+248=254, and 250+254=504, which leaves 248 modulo 256.
        int n = size%256;
        int lackingBytes = n-248;
        // When n is exactly 248, lackingBytes keeps its initial value n-248, which is 0.
        if(n < 248){
            lackingBytes = 248 - n;
        }else if(n > 248){
            lackingBytes = 256 - n + 248;
        }
        return lackingBytes;
    }

    /**
     * Only acts from IDLE. The file is opened later on the run thread, which then calls
     * onReadyToEncode; feed ignores frames until then.
     */
    public void openNewFile(){
        if(status == IDLE) {
            synchronized (this) {
                status = NEW;
                notify();
            }
        }
    }

    /**
     * Frames are queued only while ENCODING and are otherwise ignored. use() is called before
     * queuing, and run or reset later calls free() on the frame.
     */
    public void feed(FrameBufferPool.FrameBuffer frame){
        if(status == ENCODING){
            frame.use();
            frames.add(frame);
            synchronized (this){
                notify();
            }
        }
    }
    /**
     * Only acts while ENCODING. run then writes the frames still queued, the index and the header
     * fields, and calls onFinishEncoding.
     */
    public void closeFile(){
        if(status == ENCODING){
            synchronized (this){
                status = MOVI_FINISHED;
                notify();
            }
        }
    }

    /**
     * For a recording already opened, the partial file is deleted and its stream closed. Clearing
     * running and notifying wakes run from any wait, so its loop ends.
     */
    public synchronized void kill(){
        if(status != IDLE) {
            // In NEW the thread has not opened the new file yet, so file is still the last
            // finished recording (or null), which stays.
            boolean opened = status != NEW;
            status = IDLE;
            frames.clear();
            try{
                if(opened && file.exists()){
                    file.delete();
                    fos.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        running = false;
        notify();
    }

    /**
     * All callbacks are made from run, on the encoder thread.
     */
    public interface AviEncoderListener{
        void onEncodingError(int errorCode);
        void onReadyToEncode();
        void onFinishEncoding();
    }
}
