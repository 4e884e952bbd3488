/*
 * Declares one no-argument callback, onComplete, signalling finished work.
 */
package com.alrivel.doweing.fragment.group;

interface ActionCallback {
    void onComplete();
}
