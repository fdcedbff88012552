package com.miladex.base;

import android.text.TextUtils;

import net.cybrook.trackviex.R;

/**
 * A device's model as the HTML "not supported" messages name it.
 */
public class DeviceErrorMessages {

    /**
     * The model, HTML-escaped, or a plain name for the device when the model is unknown.
     */
    public static String getMessage(String model) {
        if (TextUtils.isEmpty(model)) {
            return ResourceUtils.getString(R.string.device_model_unknown);
        }
        return TextUtils.htmlEncode(model);
    }
}
