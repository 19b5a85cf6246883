/*
 * Provides debugging hooks for the card package through static state only: a report stream and a
 * log stream opened on their first use, a per-class counter that hands out pseudo IDs, and a list
 * of registered GamePanel objects whose newest entry is treated as the current panel. Auditing
 * starts on when the graphics environment is headless, and logging stays off until startLog is
 * called. Panel, frame and element lookups call Elem.syncView before they read anything. Frame
 * lookups reach the default Toolkit through reflection and return null when the method is missing
 * or fails.
 */
package jp.ac.garvero.math.cards;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Audit は, カード・パッケージのデバッグ支援クラスである.
 * レポートとログの出力, オブジェクトの疑似 ID の管理, パネルの登録を行う.
 * 監査機能はヘッドレス環境ではデフォルトで有効となる.
 */
public class Audit {

    static final boolean HEADLESS = GraphicsEnvironment.isHeadless();
    
    /**
     * Both paths are opened as files on first use; if opening fails, the stream falls back to
     * System.err instead of throwing.
     */
    static final String REPORT_FILE_NAME = "/dev/fd/4";
    static final String LOG_FILE_NAME    = "/dev/fd/5";
    
    static boolean auditing = HEADLESS;
    static boolean logging = false;
    
    static int auditSpeed = 0;
    
    /**
     * Maps a class key from className to the last pseudo ID handed out for it, and is guarded by
     * its own monitor.
     */
    static final Map<String,Integer> OBJECT_IDS   = new HashMap<String,Integer> ();
    static final List<GamePanel>     PANEL_LIST = new ArrayList<GamePanel>();
    
    /**
     * Looks up a public no-argument method by name on the default toolkit's runtime class and
     * calls it, casting the result to whatever type the caller assigns. Any of the listed
     * reflection failures, including an exception thrown by the method itself, yields null, so
     * every caller must check for null.
     */
    private static <T>T invokeHLToolkitMethod(final String methodName) {
        final Toolkit tk = Toolkit.getDefaultToolkit();
        return AccessController.doPrivileged(new PrivilegedAction<T>() {
            @SuppressWarnings("unchecked")
            public T run() {
                try {
                    Method m = tk.getClass().getMethod(methodName);
                    if (m == null)
                        return null;
                    return (T)m.invoke(tk);
                } catch (ClassCastException | IllegalAccessException | SecurityException
                		| NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
                	return null;
                }
            }
        });
    }
    
    private static PrintStream reportStream;
    public static PrintStream getReportStream() {
        // The stream is created once and then reused until setReportStream replaces it.
        if (reportStream == null) {
            try {
                reportStream = new PrintStream(REPORT_FILE_NAME);
            } catch (FileNotFoundException e) {
                reportStream = System.err;
            }
        }
        return reportStream;
    }
    public static void setReportStream(PrintStream log) {
        // The stream being replaced is closed unless it is System.err, so the shared error stream
        // is never closed; passing null makes the next report reopen the file.
        if (reportStream != null && reportStream != System.err)
            reportStream.close();
        reportStream = log;
    }
    public static void report(String s) {
        // Called only for its side effect of opening the stream if needed, because the field is
        // read directly on the next line.
        getReportStream();
        reportStream.println(s);
        reportStream.flush();
    }

    
    private static PrintStream logStream;
    public static void setLogStream(PrintStream log) {
        if (logStream != null && logStream != System.err)
            logStream.close();
        logStream = log;
    }
    public static PrintStream getLogStream() {
        if (logStream == null) {
            try {
                logStream = new PrintStream(LOG_FILE_NAME);
            } catch (FileNotFoundException e) {
                logStream = System.err;
            }
        }
        return logStream;
    }
    
    /**
     * Remaining line budget for sendLog. Example: with size 2, two lines are written, the second
     * followed by LOG FULL, and every later line is dropped; a size of zero or less drops every
     * line.
     */
    private static int logSize = 1000;
    public static void setLogSize(int size) {
        logSize = size;
        
    }
    /**
     * Writes without checking the logging flag. log adds that check, while dumpPanel calls this
     * method directly.
     */
    private static void sendLog(String s) {
        getLogStream();
        if (logSize > 0) {
            logStream.println(s);
            if (--logSize == 0)
                logStream.println("LOG FULL");
            logStream.flush();
        }
    }
    public static void log(String s) {
        if (logging)
            sendLog(s);
    }
    
    public static void reset() {
        // OBJECT_IDS is locked before PANEL_LIST; any other code that holds both must take them in
        // the same order to avoid deadlock.
        synchronized (OBJECT_IDS) {
            OBJECT_IDS.clear();
            synchronized (PANEL_LIST) {
                PANEL_LIST.clear();
            }
        }
        // The toolkit call's result is ignored, and a missing method is tolerated because the
        // helper swallows reflection errors.
        invokeHLToolkitMethod("resetToplevelSets");
    }
    
    public static void setSpeed(int speed) {
        auditSpeed = speed;
    }
    
    /**
     * Each switch returns the previous flag so a caller can restore it afterwards, e.g. boolean
     * old = enable(); ... if (!old) disable();
     */
    public static boolean enable() {
        boolean old = auditing;
        auditing = true;
        return old;
    }
    public static boolean disable() {
        boolean old = auditing;
        auditing = false;
        return old;
    }
    public static boolean startLog() {
        boolean old = logging;
        logging = true;
        return old;
    }
    public static boolean stopLog() {
        boolean old = logging;
        logging = false;
        return old;
    }
    
    /*
     * クラスに対して一意となる仮の ID 番号を与えるためにクラス名と ID を
     * マップ化する.
     */
    private static String className(Object o) {
        // The first matching instanceof wins, so the order decides the key: an object matching
        // several of these types is counted under the earliest one. Any other class uses its fully
        // qualified name.
        String name;
        if (o instanceof GameFrame)
            name = "GameFrame";
        else if (o instanceof JFrame)
            name = "JFrame";
        else if (o instanceof GamePanel)
            name = "GamePanel";
        else if (o instanceof Card)
            name = "Card";
        else if (o instanceof Deck)
            name = "Deck";
        else if (o instanceof Pile)
            name = "Pile";
        else if (o instanceof Elem)
            name = "Elem";
        else
            name = o.getClass().getName();
        return name;
    }
    
    /**
     * 与えられたオブジェクトのクラスに対応する疑似 ID を返す.
     *
     * @param   o   ID を調べたいオブジェクト
     * @return  ID (整数)
     */
    public static int getObjectId(Object o) {
        // IDs are counted per class key, so the first object of a class gets 1 and the next gets
        // 2. IDs repeat across classes and restart after reset.
        synchronized (OBJECT_IDS) {
            String className = className(o);
            Integer id = OBJECT_IDS.get(className);
            if (id == null) {
                id = 0;
                OBJECT_IDS.put(className, 0);
            }
            OBJECT_IDS.put(className, ++id);
            return id;
        }
    }
    
    // 最後に登録された GamePanel を同期する.
    public void sync() {
        GamePanel p = getPanel();
        if (p != null)
            p.sync();
    }
    
    // GamePanel を登録する.
    public static void addPanel(GamePanel panel) {
        synchronized (PANEL_LIST) {
            PANEL_LIST.add(panel);
        }
    }
    
    // 最後に登録された GamePanel を取得する.
    public static GamePanel getPanel() {
        Elem.syncView();
        synchronized (PANEL_LIST) {
            // An empty list gives null.
            if (PANEL_LIST.size() > 0)
                return PANEL_LIST.get(PANEL_LIST.size()- 1);
        }
        return null;
    }
    
    // ツールキットの getFrames() をリフレクションで呼び出して取得する.
    public static Frame[] getFrames() {
        Elem.syncView();
        // Returns null when the toolkit has no such public method or the call fails.
        return invokeHLToolkitMethod("getFrames");
    }
    
    // 最後に作成された JFrame を取得する.
    public static JFrame getJFrame() {
        // Scans from the end of the toolkit's array, so the last JFrame in it is returned; returns
        // null when there is none or the lookup failed.
        Frame frames[] = getFrames();
        if (frames == null)
            return null;
        for (int i = frames.length - 1; i >= 0; i--)
            if (frames[i] instanceof JFrame)
                return (JFrame)frames[i];
        return null;
    }
    
    // GamePanel が管理する全 Elem を集めて配列に格納して返す.
    public static Elem[] getElems() {
        List<Elem> list = new ArrayList<Elem>();
        GamePanel p = getPanel();
        if (p == null)
            return new Elem[0];
        // The panel is synced before its child components are read. Only children that are Elem
        // instances are kept, in component order.
        p.sync();
        Component components[] = p.getComponents();
        for (Object c: components)
            if (c instanceof Elem)
                list.add((Elem)c);
        return list.toArray(new Elem[list.size()]);
    }
    
    // GamePanel 上の Elem の位置をログにダンプする.
    public static void dumpPanel() {
        // Goes through sendLog directly, so a dump is written even when logging is off, but it
        // still uses up the log size budget.
        for (Elem e: getElems())
            sendLog("DUMP " + e.getElemX() + " " + e.getElemY() + " " + e);
    }
}
