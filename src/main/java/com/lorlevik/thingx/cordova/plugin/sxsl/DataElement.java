/*
 * Holds a value plus one callback; setting either the value or the callback fires the callback
 * with the current value, unless the value is null.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

public class DataElement<T> {
  public T data;
  private SXSLDataCallBack<T> callback;

  public DataElement(T data) {
    this.data = data;
  }

  public void setAndTriggerCallback(T data) {
    this.data = data;
    triggerCallback();
  }

  public void setCallback(SXSLDataCallBack<T> callback) {
    this.callback = callback;
    triggerCallback();
  }

  public void triggerCallback() {
    if (data != null) {
      callback.onCompletion(data);
    }
  }

  interface SXSLDataCallBack<T> {
    void onCompletion(T data);
  }
}
