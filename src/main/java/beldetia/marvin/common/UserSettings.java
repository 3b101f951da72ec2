package beldetia.marvin.common;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The user's settings of the viewer, kept in a properties file
 * (by default <code>.marvinview.properties</code> in the home folder).
 * The keys are the getter names without "get": viewMolbg2d, viewRendering3d, ...
 */
public class UserSettings {

    /** Number of files kept in the recent file list. */
    private static final int RECENT_FILES = 10;

    private File file;
    private Properties props = new Properties();

    /** Loads the settings file of the user's home folder. */
    public UserSettings() {
        this(new File(System.getProperty("user.home"), ".marvinview.properties"));
    }

    /** Loads the settings from the file, if it exists. */
    public UserSettings(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    /** Writes the settings to the file. */
    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "MarvinView settings");
        }
    }

    private String get(String key, String def) {
        return props.getProperty(key, def);
    }

    private void set(String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        } else {
            props.remove(key);
        }
    }

    private Color getColor(String key, Color def) {
        String s = props.getProperty(key);
        try {
            return s != null ? Color.decode(s) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void setColor(String key, Color c) {
        set(key, c != null ? String.format("#%06x", c.getRGB() & 0xffffff) : null);
    }

    /** The aromatization method of the Aromatize menu item. */
    public int getAromatizeMethod() {
        return Integer.parseInt(get("aromatizeMethod", "0"));
    }

    /** The size of the atom balls, in bond lengths. */
    public double getAtomSize() {
        return Double.parseDouble(get("atomSize", "0.4"));
    }

    public void setAtomSize(double atomSize) {
        set("atomSize", String.valueOf(atomSize));
    }

    /** Puts the file first in the recent file list. */
    public void addToViewRecentFileList(File f) {
        Vector list = new Vector();
        list.addElement(f.getAbsoluteFile());
        File[] old = getViewRecentFileList();
        for (int i = 0; i < old.length && list.size() < RECENT_FILES; i++) {
            if (!old[i].equals(f.getAbsoluteFile())) {
                list.addElement(old[i]);
            }
        }
        for (int i = 0; i < RECENT_FILES; i++) {
            set("viewRecentFile" + i, i < list.size() ? list.elementAt(i).toString() : null);
        }
    }

    /** The recent files, the last opened first. */
    public File[] getViewRecentFileList() {
        Vector list = new Vector();
        String s;
        for (int i = 0; (s = props.getProperty("viewRecentFile" + i)) != null; i++) {
            list.addElement(new File(s));
        }
        File[] files = new File[list.size()];
        list.copyInto(files);
        return files;
    }

    /** The folder files were last opened from, or null. */
    public File getViewLoadWorkingDir() {
        String s = get("viewLoadWorkingDir", null);
        return s != null ? new File(s) : null;
    }

    public void setViewLoadWorkingDir(String dir) {
        set("viewLoadWorkingDir", dir);
    }

    /** The folder files were last saved to, or null. */
    public File getViewSaveWorkingDir() {
        String s = get("viewSaveWorkingDir", null);
        return s != null ? new File(s) : null;
    }

    public void setViewSaveWorkingDir(String dir) {
        set("viewSaveWorkingDir", dir);
    }

    public Color getViewMolbg2d() {
        return getColor("viewMolbg2d", Color.white);
    }

    public void setViewMolbg2d(Color c) {
        setColor("viewMolbg2d", c);
    }

    public Color getViewMolbg3d() {
        return getColor("viewMolbg3d", Color.black);
    }

    public void setViewMolbg3d(Color c) {
        setColor("viewMolbg3d", c);
    }

    public String getViewRendering2d() {
        return get("viewRendering2d", "wireframe");
    }

    public void setViewRendering2d(String r) {
        set("viewRendering2d", r);
    }

    public String getViewRendering3d() {
        return get("viewRendering3d", "ballstick");
    }

    public void setViewRendering3d(String r) {
        set("viewRendering3d", r);
    }

    public String getViewNavmode2d() {
        return get("viewNavmode2d", "rotZ");
    }

    public void setViewNavmode2d(String n) {
        set("viewNavmode2d", n);
    }

    public String getViewNavmode3d() {
        return get("viewNavmode3d", "rot3d");
    }

    public void setViewNavmode3d(String n) {
        set("viewNavmode3d", n);
    }

    public String getViewColorScheme() {
        return get("viewColorScheme", "cpk");
    }

    public void setViewColorScheme(String s) {
        set("viewColorScheme", s);
    }

    public String getViewImplicitH() {
        return get("viewImplicitH", "heteroterm");
    }

    public void setViewImplicitH(String s) {
        set("viewImplicitH", s);
    }

    public boolean getViewExplicitH() {
        return Boolean.valueOf(get("viewExplicitH", "true")).booleanValue();
    }

    public void setViewExplicitH(boolean b) {
        set("viewExplicitH", String.valueOf(b));
    }

    public String getViewAnyBond() {
        return get("viewAnyBond", "auto");
    }

    public void setViewAnyBond(String s) {
        set("viewAnyBond", s);
    }
}
