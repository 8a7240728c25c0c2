/*
 * Plain holder for an APK path with its package and class names.
 */
package com.t507.model;

public class InstallApk {
    public String apkPath;
    public String packName;
    public String className;
}
