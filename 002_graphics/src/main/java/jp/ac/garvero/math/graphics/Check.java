/*
 * Keeps debugging state shared across the graphics classes: checking and console-logging flags
 * that start on only when no display is available, an animation speed, and per-class id counters
 * and registries of created objects. Objects are grouped under a short key from className, so
 * getObjectId numbers each group separately and getLastObject, getPanel and getJFrame return the
 * newest object registered under a key. reset clears both maps but keeps the flags and speed.
 */
package jp.ac.garvero.math.graphics;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

public class Check {
    /**
     * Evaluated once when the class loads; checking and logging copy it as their defaults.
     */
    static final boolean headless = GraphicsEnvironment.isHeadless();
    static boolean checking = headless;
    static boolean logging = headless;
    /* speed of animation */
    static int checkSpeed = 0;
    /* last object id and all Objects, indexed by their class */
    static HashMap<String,Integer> objectIds = new HashMap<String,Integer>();
    static HashMap<String,ArrayList<Object>> objectList = new HashMap<String,ArrayList<Object>>();

    /**
     * Prints straight to standard output, and only while logging is on.
     */
    public static void log(String s) {
        if (logging) System.out.println(s);
    }

    public static void reset() {
        objectIds = new HashMap<String,Integer>();
        objectList = new HashMap<String,ArrayList<Object>>();
    }

    public static void setSpeed(int speed) {
        checkSpeed = speed;
    }

    public static void setChecking(boolean check, boolean log) {
        Check.checking = check;
        Check.logging = log;
    }

    /**
     * Deck is tested before Pile and Card before Elem because each extends the other, so a
     * subclass gets its own key; any unlisted type uses its fully qualified class name.
     */
    private static String className(Object o) {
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

    public synchronized static int getObjectId(Object o) {
        String className = className(o);
        Integer id = objectIds.get(className);
        // A new key starts at 0 and is incremented before returning, so ids per key run 1, 2, 3;
        // the third Card gets 3.
        if (id == null) objectIds.put(className, id = 0);
        objectIds.put(className, ++id);
        return id;
    }

    public static void addObject(Object o) {
        synchronized(objectList) {
            String className = className(o);
            ArrayList<Object> list = objectList.get(className);
            if (list == null) {
                list = new ArrayList<Object>();
                list.add(o);
                objectList.put(className, list);
            } else {
                list.add(o);
            }
        }
    }

    public static Object getLastObject(String className) {
        synchronized(objectList) {
            ArrayList<Object> list = objectList.get(className);
            // Null when the key was never registered or its list is empty.
            if (list == null) return null; else {
                int num = list.size();
                if (num == 0) return null; else
                    return list.get(num - 1);
            }
        }
    }

    public static GamePanel getPanel() {
        Object o = getLastObject("GamePanel");
        return o instanceof GamePanel ? (GamePanel)o : null;
    }

    public static JFrame getJFrame() {
        Object o = getLastObject("JFrame");
        return o instanceof JFrame ? (JFrame)o : null;
    }

    public static Elem[] getElems() {
        ArrayList<Elem> list = new ArrayList<Elem>();
        GamePanel p = getPanel();
        // Returns an empty array rather than null when no panel is registered; children that are
        // not Elem are skipped.
        if (p == null) return new Elem[0];
        Component[] components = p.getComponents();
        for (int i = 0; i < components.length; i++) {
            Object c = components[i];
            if (c instanceof Elem) list.add((Elem)c);
        }
        return list.toArray(new Elem[list.size()]);
    }

    public static void dumpPanel() {
        for (Elem e: getElems()) {
            System.out.println("DUMP " + e.getX() + " " + e.getY()
                + " " + e);
        }
    }
            
}
