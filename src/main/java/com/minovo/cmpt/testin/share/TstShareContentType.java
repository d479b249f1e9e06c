/*
 * MIME type patterns for share content; SOURCE retention means the annotation is dropped at
 * compile time.
 */
package com.minovo.cmpt.testin.share;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TstShareContentType {
    String AUDIO = "audio/*";
    String FILE = "*/*";
    String IMAGE = "image/*";
    String VIDEO = "video/*";
    String TEXT = "text/plain";
}
