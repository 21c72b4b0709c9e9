/*
 * Maps each bindable property or layout variable name to a distinct int id, which binding calls
 * such as notifyPropertyChanged take instead of the name.
 */
package com.cyvetec.greentest;

/**
 * Ids of the bindable properties and layout variables, as the data binding compiler would make
 * them. 0 stands for every property of an observable.
 */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
    public static final int item = 2;
    public static final int enabled = 3;
    public static final int cameraState = 4;
    public static final int busy = 5;
    public static final int picture = 6;
    public static final int paused = 7;
    public static final int mainText = 8;
}
