package com.motorola.commandcenter3;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.List;

/**
 * Support various types of triggers to update the
 * widget from different sources.
 *
 */
public interface WidgetBase {

    /*
     * Returns the list of content providers we should
     * be listening for
     */
    public List<Uri> getContentProviderTriggers();

    /**
     * Returns the list of intent filters we need to receive
     */
    public List<IntentFilter> getReceiverTriggers();

    /**
     * Called when a broadcast matching one of the filters from getReceiverTriggers arrives; the
     * intent tells which trigger fired.
     */
    public void receiverTriggered(Intent intent);

    /**
     * Provider changed, needs an update
     */
    public void providerTriggered(Uri uri);

}
