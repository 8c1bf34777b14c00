/*
 * Callbacks for an ad's ready, open, message and close states.
 */
package com.dorrarex.SDK;

interface   AdStateListener {
    public void onReady();
    public void onOpen();
    public  void  onMessage(String message);
    public void onClose();
}
