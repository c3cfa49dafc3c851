// Bridge between the game page and the app: egret.ExternalInterface over __NativeExternalInterface.
(function () {
    var callbacks = {};
    window.egret = window.egret || {};
    egret.ExternalInterface = {
        call: function (name, value) {
            __NativeExternalInterface.call(name, value);
        },
        addCallback: function (name, callback) {
            callbacks[name] = callback;
        }
    };
    window.__nativeCallJs = function (name, value) {
        var callback = callbacks[name];
        if (callback) {
            callback(value);
        }
    };
    __NativeExternalInterface.call("@onState", JSON.stringify({state: "running"}));
})();
