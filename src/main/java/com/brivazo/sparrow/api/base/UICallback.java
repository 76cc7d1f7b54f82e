/*
 * Callback limited to MGBaseData result types, adding no methods.
 */
package com.brivazo.sparrow.api.base;

import com.brivazo.sparrow.data.MGBaseData;

public interface UICallback<T extends MGBaseData> extends Callback<T> {
}
