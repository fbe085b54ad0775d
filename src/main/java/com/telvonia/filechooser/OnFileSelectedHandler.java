/*
 * Single callback that receives a selected File.
 */
package com.telvonia.filechooser;

import java.io.File;

public interface OnFileSelectedHandler {
    void onFileSelected(File value);
}
