/*
 * Turns two streams of six-axis motion samples, called lan and hong, into gesture events using a
 * TensorFlow graph. setData_lan and setData_hong keep a sliding window of the last 24 samples per
 * stream. A worker thread started by init polls about once a millisecond: when interval is 0 it
 * only drives GamePadMgr; otherwise run_lan runs run_hong and then its own pass. Each pass waits
 * out a cooldown, checks the window's energy shape, runs the graph and sends the winning label to
 * DeviceMessage. init must run before samples arrive, and shutdown stops the thread before closing
 * the model.
 */
package com.tordedex.CyberSdk;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class tiganNetMgr {
    static tiganNetMgr g_instance = null;
    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static tiganNetMgr getMe(){
        if(g_instance==null){
            g_instance = new tiganNetMgr();
        }
        return g_instance;
    }

    /**
     * Each stream has its own lock for its sample window. The lockout locks and output lists are
     * not touched by the code here.
     */
    private Lock lockout_lan = new ReentrantLock();
    List<OutNetData> m_outList_lan = new ArrayList<OutNetData>();
    private Lock lockout_hong = new ReentrantLock();
    List<OutNetData> m_outList_hong = new ArrayList<OutNetData>();

    private Lock lockdata_lan = new ReentrantLock();
    private Lock lockdata_hong = new ReentrantLock();

    /**
     * Sliding windows of at most height samples, oldest first; index 0 is the oldest sample.
     */
    List<imudata> m_imudata_list_lan = new ArrayList<imudata>();
    List<imudata> m_imudata_list_hong = new ArrayList<imudata>();

    List<OutNetData> m_buff_lan = new ArrayList<OutNetData>();
    List<OutNetData> m_buff_hong = new ArrayList<OutNetData>();

    /**
     * Minimum peak energy needed to fire, read from the first line of nengliang.txt.
     */
    private int neednengliang = 0;
    /**
     * Second line of nengliang.txt, in milliseconds. It is the cooldown after each event; a value
     * of 0 also turns off model loading and routes the worker thread to GamePadMgr.
     */
    private int interval = 0;
    /**
     * Third line of nengliang.txt; it is only stored here.
     */
    public  static  int padinterval = 0;

    static {
        // An UnsatisfiedLinkError from loading the native library is caught and ignored.
        try {
            System.loadLibrary("tensorflow_inference");
        } catch (UnsatisfiedLinkError e) {

        }
    }

    String m_modelFilename = "file:///android_asset/tmp.pb";
    /**
     * Label file: line n holds the class name for output index n.
     */
    String m_labelsFilename = "xorMap.txt";
    String outputName = "output_node0";
    /**
     * Replaced in init by the real output size when a model is loaded.
     */
    int m_numClasses = 10;

    String inputName = "input_input";
    /**
     * Cooldown gates. A pass runs only while its flag is true, and sending an event sets it back
     * to false.
     */
    private boolean isrunlan;
    private boolean isrunhong;
    TensorFlowInferenceInterface m_inferenceInterface = null;
    /**
     * Static, so all instances share it, and initMap clears it before each reload.
     */
    static Map<Integer, String> m_keymap = new HashMap<Integer, String>();
    Thread m_thread = null;
    /**
     * Volatile so the worker thread sees shutdown's write and leaves its loop.
     */
    volatile boolean m_startThread = true;

    /**
     * Loads the labels and the three tuning numbers. A missing asset is rethrown as a
     * RuntimeException. A missing line makes Integer.valueOf fail on null, and a non-numeric line
     * throws NumberFormatException.
     */
    void initMap() throws IOException {
        m_keymap.clear();
        try {
            AssetManager am = UnityPlayerActivity.m_instance.getAssets();
            InputStreamReader is = new InputStreamReader(am.open(m_labelsFilename));
            BufferedReader br = new BufferedReader(is);
            String line;
            while ((line = br.readLine()) != null) {
                m_keymap.put(m_keymap.size(), line);
            }
            br.close();

            InputStreamReader is1 = new InputStreamReader(am.open("nengliang.txt"));
            BufferedReader br1 = new BufferedReader(is1);
            neednengliang = Integer.valueOf(br1.readLine());
            interval = Integer.valueOf(br1.readLine());

            padinterval = Integer.valueOf(br1.readLine());
            br1.close();
        } catch (IOException e) {
            throw new RuntimeException("Problem reading label file!", e);
        }
    }

    /**
     * Reads the settings first because interval decides whether a model is built at all. Any
     * earlier model is closed before it is replaced.
     */
    public void init(AssetManager asm){
        try {
            initMap();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if(interval!=0){
            if (m_inferenceInterface != null) {
                m_inferenceInterface.close();
                m_inferenceInterface = null;
            }

            m_inferenceInterface = new TensorFlowInferenceInterface(asm,m_modelFilename);
            final Operation operation = m_inferenceInterface.graphOperation(outputName);
            // Takes the class count from the first dimension of the output node's shape, which
            // sizes the score array fetched in each pass.
            m_numClasses = (int) operation.output(0).shape().size(0);
        }

        // Only one worker is ever started per instance; calling init again reuses the existing
        // thread.
        if (m_thread == null){
            m_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (m_startThread) {
                        try {
                            Thread.sleep(1);
                            // A tick that throws is logged, and the loop carries on with the next
                            // tick.
                            if(interval==0){
                                GamePadMgr.getme().update();
                            }else{
                                tiganNetMgr.getMe().run_lan();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            m_thread.start();
        }
    }
    public void shutdown(){
        try{
            m_startThread = false;
            // The worker ends its tick first, so no inference runs on a closed model.
            if (m_thread != null) {
                m_thread.join();
            }
            if (m_inferenceInterface != null) {
                m_inferenceInterface.close();
                m_inferenceInterface = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    public void setData_lan(float ax,float ay,float az,float gx,float gy,float gz) {
        // Samples are dropped once shutdown has begun. Otherwise each one is appended, and the
        // oldest is removed when the window would pass height. For example, the 25th sample pushes
        // sample 0 out, leaving 24.
        if (!m_startThread)return;

        lockdata_lan.lock();
        imudata _data = new imudata();
        _data.acc_x = ax;
        _data.acc_y = ay;
        _data.acc_z = az;
        _data.rot_x = gx;
        _data.rot_y = gy;
        _data.rot_z = gz;
        m_imudata_list_lan.add(_data);
        if (m_imudata_list_lan.size() > height ) {
            m_imudata_list_lan.remove(0);
        }
        lockdata_lan.unlock();
    }
    public void setData_hong(float ax,float ay,float az,float gx,float gy,float gz) {
        if (!m_startThread)return;

        lockdata_hong.lock();
        imudata _data = new imudata();
        _data.acc_x = ax;
        _data.acc_y = ay;
        _data.acc_z = az;
        _data.rot_x = gx;
        _data.rot_y = gy;
        _data.rot_z = gz;
        m_imudata_list_hong.add(_data);
        if (m_imudata_list_hong.size() > height ) {
            m_imudata_list_hong.remove(0);
        }
        lockdata_hong.unlock();
    }

    /**
     * Absolute difference, for example disfloat(2, 5) = 3.
     */
    float disfloat(float a,float b){
        return a>b?a-b:b-a;
    }
    /**
     * Scores the lan window and returns 1 only for a burst-shaped movement. Each sample's energy
     * is the sum of funcchafen over the six channels. The whole window must hold samples 0 to 23,
     * its peak must fall at index 5 to 20, and both the first four and the last eight samples must
     * reach 15. The peak is kept in shared fields for run_lan to report.
     */
    public int get_nengliang_ByLen_lan() {
        if (m_imudata_list_lan.size() < height) {
            return 0;
        }
        // The filters are reset only here. The second and third passes therefore continue from the
        // state left after the last sample of the first pass.
        _cur_nengliang_acc_max = 0;
        _cur_nengliang_acc_index  = 0;
        m_chafen_acc_x.reset();
        m_chafen_acc_y.reset();
        m_chafen_acc_z.reset();
        m_chafen_angular_x.reset();
        m_chafen_angular_y.reset();
        m_chafen_angular_z.reset();
        lockdata_lan.lock();
        // Full pass: finds the highest energy and the index of the first sample that reaches it.
        for (int i = 0; i < height; i++) {
            imudata data = m_imudata_list_lan.get(i);
            float len = 0;
            len += m_chafen_acc_x.funcchafen(data.acc_x);
            len += m_chafen_acc_y.funcchafen(data.acc_y);
            len += m_chafen_acc_z.funcchafen(data.acc_z);

            len += m_chafen_angular_x.funcchafen(data.rot_x);
            len += m_chafen_angular_y.funcchafen(data.rot_y);
            len += m_chafen_angular_z.funcchafen(data.rot_z);

            if (_cur_nengliang_acc_max < len) {
                _cur_nengliang_acc_max = len;
                _cur_nengliang_acc_index = i;
            }
        }
        // Highest energy among samples 0 to 3.
        float _prev_acc_max = 0;
        for (int i = 0; i < 4; i++){
            imudata data = m_imudata_list_lan.get(i);
            float len = 0;
            len += m_chafen_acc_x.funcchafen(data.acc_x);
            len += m_chafen_acc_y.funcchafen(data.acc_y);
            len += m_chafen_acc_z.funcchafen(data.acc_z);

            len += m_chafen_angular_x.funcchafen(data.rot_x);
            len += m_chafen_angular_y.funcchafen(data.rot_y);
            len += m_chafen_angular_z.funcchafen(data.rot_z);

            if (_prev_acc_max < len){
                _prev_acc_max = len;
            }
        }

        // Highest energy among samples 16 to 23.
        float _last_acc_max = 0;
        for (int i = 16; i < height; i++){
            imudata data = m_imudata_list_lan.get(i);
            float len = 0;
            len += m_chafen_acc_x.funcchafen(data.acc_x);
            len += m_chafen_acc_y.funcchafen(data.acc_y);
            len += m_chafen_acc_z.funcchafen(data.acc_z);

            len += m_chafen_angular_x.funcchafen(data.rot_x);
            len += m_chafen_angular_y.funcchafen(data.rot_y);
            len += m_chafen_angular_z.funcchafen(data.rot_z);

            if (_last_acc_max < len){
                _last_acc_max = len;
            }
        }

        lockdata_lan.unlock();

        // Example: a peak of 40 at index 12, with head and tail maxima of 18 and 22 and
        // neednengliang 30, passes every check and returns 1. Moving the peak to index 3 returns
        // 0.
        if(_cur_nengliang_acc_index < 5)
            return 0;
        if (_cur_nengliang_acc_index > 20)
            return 0;
        if(_last_acc_max < 15)
            return 0;
        if (_prev_acc_max < 15)
            return 0;

        if (_cur_nengliang_acc_max < neednengliang)
            return  0;

        return 1;
    }

    /**
     * Same scoring as get_nengliang_ByLen_lan, applied to the hong window. It shares the same
     * filters and peak fields, so its results replace the lan ones.
     */
    public int get_nengliang_ByLen_hong() {
        if (m_imudata_list_hong.size() < height) {
            return 0;
        }
        _cur_nengliang_acc_max = 0;
        _cur_nengliang_acc_index  = 0;
        m_chafen_acc_x.reset();
        m_chafen_acc_y.reset();
        m_chafen_acc_z.reset();
        m_chafen_angular_x.reset();
        m_chafen_angular_y.reset();
        m_chafen_angular_z.reset();
        lockdata_hong.lock();
        for (int i = 0; i < height; i++) {
            imudata data = m_imudata_list_hong.get(i);
            float len = 0;
            len += m_chafen_acc_x.funcchafen(data.acc_x);
            len += m_chafen_acc_y.funcchafen(data.acc_y);
            len += m_chafen_acc_z.funcchafen(data.acc_z);

            len += m_chafen_angular_x.funcchafen(data.rot_x);
            len += m_chafen_angular_y.funcchafen(data.rot_y);
            len += m_chafen_angular_z.funcchafen(data.rot_z);

            if (_cur_nengliang_acc_max < len) {
                _cur_nengliang_acc_max = len;
                _cur_nengliang_acc_index = i;
            }
        }
        float _prev_acc_max = 0;
        for (int i = 0; i < 4; i++){
            imudata data = m_imudata_list_hong.get(i);
            float len = 0;
            len += m_chafen_acc_x.funcchafen(data.acc_x);
            len += m_chafen_acc_y.funcchafen(data.acc_y);
            len += m_chafen_acc_z.funcchafen(data.acc_z);

            len += m_chafen_angular_x.funcchafen(data.rot_x);
            len += m_chafen_angular_y.funcchafen(data.rot_y);
            len += m_chafen_angular_z.funcchafen(data.rot_z);

            if (_prev_acc_max < len){
                _prev_acc_max = len;
            }
        }

        float _last_acc_max = 0;
        for (int i = 16; i < height; i++){
            imudata data = m_imudata_list_hong.get(i);
            float len = 0;
            len += m_chafen_acc_x.funcchafen(data.acc_x);
            len += m_chafen_acc_y.funcchafen(data.acc_y);
            len += m_chafen_acc_z.funcchafen(data.acc_z);

            len += m_chafen_angular_x.funcchafen(data.rot_x);
            len += m_chafen_angular_y.funcchafen(data.rot_y);
            len += m_chafen_angular_z.funcchafen(data.rot_z);

            if (_last_acc_max < len){
                _last_acc_max = len;
            }
        }

        lockdata_hong.unlock();

        if(_cur_nengliang_acc_index < 5)
            return 0;
        if (_cur_nengliang_acc_index > 20)
            return 0;
        if(_last_acc_max < 15)
            return 0;
        if (_prev_acc_max < 15)
            return 0;

        if (_cur_nengliang_acc_max < neednengliang)
            return  0;

        return 1;
    }
/////////////////////////////////////////////////////////////////////////////////////////////////

    chafen m_chafen_acc_x = new chafen();
    chafen m_chafen_acc_y = new chafen();
    chafen m_chafen_acc_z = new chafen();
    chafen m_chafen_angular_x = new chafen();
    chafen m_chafen_angular_y = new chafen();
    chafen m_chafen_angular_z = new chafen();

    /**
     * Peak energy and its index from the most recent get_nengliang call on either stream.
     */
    float _cur_nengliang_acc_max = 0;
    int _cur_nengliang_acc_index  = 0;

    /**
     * Window length and channels per sample. Together they give the graph input shape of 1 x 24 x
     * 6.
     */
    int height = 24;
    int width = 6;

    /**
     * Copies the lan window into result in sample-major order, at index i * width + channel. For
     * example, sample 2's rot_y goes to 2 * 6 + 4 = 16.
     */
    public float[] getImuBuff_lan() {

        // If the window is short, the array is returned unchanged, still holding whatever it held
        // before.
        if (m_imudata_list_lan.size() < height) {
            return result;
        }
        lockdata_lan.lock();
        for (int i = 0; i < height; i++) {
            imudata data = m_imudata_list_lan.get(i);
            result[i * width + 0] = data.acc_x;
            result[i * width + 1] = data.acc_y;
            result[i * width + 2] = data.acc_z;
            result[i * width + 3] = data.rot_x;
            result[i * width + 4] = data.rot_y;
            result[i * width + 5] = data.rot_z;
        }

        lockdata_lan.unlock();

         return result;
    }
    /**
     * Same layout as getImuBuff_lan, written into the same result array. Each call therefore
     * overwrites the previous stream's data.
     */
    public float[] getImuBuff_hong() {
        if (m_imudata_list_hong.size() < height) {
            return result;
        }
        lockdata_hong.lock();
        for (int i = 0; i < height; i++) {
            imudata data = m_imudata_list_hong.get(i);
            result[i * width + 0] = data.acc_x;
            result[i * width + 1] = data.acc_y;
            result[i * width + 2] = data.acc_z;
            result[i * width + 3] = data.rot_x;
            result[i * width + 4] = data.rot_y;
            result[i * width + 5] = data.rot_z;
        }

        lockdata_hong.unlock();
        return result;
    }

    /**
     * One buffer shared by both streams. It is valid only until the next getImuBuff call, and the
     * passes run one after another on the worker thread.
     */
    float[] result = new float[height * width];
    boolean logStats = false;

    /**
     * Maps each score to its index. Equal scores keep the later index.
     */
    Map<Float, Integer> m_topMap= new TreeMap<Float, Integer>();
    float m_max_val = -128;
    public long lastlansetime;
    public long lasthongsetime;

    /**
     * Returns the index of the first highest score. Because the search starts at -128, it returns
     * 0 if no score is above -128.
     */
    int get_top_detection(float[] datas) {
        m_topMap = new TreeMap<Float, Integer>();
        int ret = 0;
        m_max_val = -128;

        for (int i = 0; i < datas.length; ++i){
            if (m_max_val < datas[i]){
                m_max_val = datas[i];
                ret = i;
            }
            m_topMap.put(datas[i], i);
        }
        return ret;
    }

    int getVal_lan(){
        return  0;
    }
    int getVal_lanEx(){
        return  0;
    }
    int getVal_hong(){
        return  0;
    }
    /**
     * Runs on every worker tick. It does nothing until a model exists, then runs the hong pass and
     * after that the lan pass. It returns true only when a lan event was sent.
     */
    private  boolean run_lan(){
        if (m_inferenceInterface == null) {
            return false;
        }

        // hong is handled first on every tick, whatever state lan is in, and its return value is
        // ignored.
        run_hong();

        // Cooldown example: with interval 500 and the last event at 1000 ms, the gate stays shut
        // at 1400. At 1501 the flag opens but this tick still returns, so classification starts on
        // the next tick. With lastlansetime at 0, the gate opens on the first tick.
        if(!isrunlan){
            if(System.currentTimeMillis()-lastlansetime>interval){
                isrunlan = true;
            }
            return false;
        }

        if (get_nengliang_ByLen_lan() < 1)
            return false;

        float[] calibratedSignal = getImuBuff_lan();

        if (calibratedSignal == null) {
            return false;
        }

        final int channels = 1;
        final int samples = height;
        final int numDimens = width;

        // Feeds the 144 values as a 1 x 24 x 6 tensor, runs the graph to the output node and
        // fetches one score per class.
        m_inferenceInterface.feed(inputName, calibratedSignal,channels ,samples, numDimens);

        String[] outputScoresNames = new String[] { outputName};
        m_inferenceInterface.run(outputScoresNames, logStats);

        float[] outputScores = new float[m_numClasses];

        m_inferenceInterface.fetch(outputName, outputScores);

        int outIdx = get_top_detection(outputScores);

        String outName  = m_keymap.get(outIdx);
        // An "idle" result sends nothing and leaves the gate open, so the next tick classifies
        // again.
        if (outName.compareTo("idle")==0)
            return false;

        DeviceMessage.logmesg("outName蓝 :"+outName);

         // Any label other than "right", "idle" included, counts as not right.
         boolean isRight = outName.compareTo("right")==0;

        // Closes the gate and stamps the time, which starts the cooldown. The event carries the
        // truncated peak energy and true to mark lan.
        isrunlan = false;
        lastlansetime = System.currentTimeMillis();
        DeviceMessage.m_instance.sendhuidongmessage(isRight,(int)_cur_nengliang_acc_max,true);
        return true;
    }

    /**
     * Mirror of the lan pass for the hong stream, without its own model check. It is reached only
     * through run_lan, after that check has passed.
     */
    private  boolean run_hong(){

        if(!isrunhong){
            if(System.currentTimeMillis()-lasthongsetime>interval){
                isrunhong = true;
            }
            return false;
        }

        if (get_nengliang_ByLen_hong() < 1)
            return false;

        float[] calibratedSignal = getImuBuff_hong();
        if (calibratedSignal == null) {
            return false;
        }

        final int channels = 1;
        final int samples = height;
        final int numDimens = width;

        m_inferenceInterface.feed(inputName, calibratedSignal,channels ,samples, numDimens);

        String[] outputScoresNames = new String[] { outputName};
        m_inferenceInterface.run(outputScoresNames, logStats);

        float[] outputScores = new float[m_numClasses];

        m_inferenceInterface.fetch(outputName, outputScores);

        int outIdx = get_top_detection(outputScores);

        String outName  = m_keymap.get(outIdx);
        if (outName.compareTo("idle")==0)
            return false;

        DeviceMessage.logmesg("outName红 :"+outName);

        boolean isRight = outName.compareTo("right")==0;

        isrunhong = false;
        lasthongsetime = System.currentTimeMillis();
        // false marks this event as coming from the hong stream.
        DeviceMessage.m_instance.sendhuidongmessage(isRight,(int)_cur_nengliang_acc_max,false);
        return true;
    }
}
