/*
 * Page side of the app's Cordova bridge. cordova.exec sends a call to the app through
 * window.cordovaBridge; the app answers through cordova.callbackFromNative and sends events
 * through cordova.fireDocumentEvent.
 */
(function () {
    if (window.cordova) {
        return;
    }
    var callbacks = {};
    var nextId = 1;

    window.cordova = {
        exec: function (success, fail, service, action, args) {
            var callbackId = service + nextId++;
            callbacks[callbackId] = {success: success, fail: fail};
            window.cordovaBridge.exec(service, action, callbackId, JSON.stringify(args || []));
        },

        /* Status is the number of the app's PluginResult.Status; 0 is OK. */
        callbackFromNative: function (callbackId, isOk, status, message) {
            var callback = callbacks[callbackId];
            if (!callback) {
                return;
            }
            delete callbacks[callbackId];
            var fn = isOk ? callback.success : callback.fail;
            if (typeof fn === 'function') {
                fn(message, status);
            }
        },

        /* Dispatches the document event name; data is on the event as event.data. */
        fireDocumentEvent: function (name, data) {
            var event = document.createEvent('Events');
            event.initEvent(name, false, false);
            event.data = data;
            document.dispatchEvent(event);
        }
    };

    window.cordova.fireDocumentEvent('deviceready');
})();
