package com.welvano.medusa;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Switches the torch through the device's "hardware" service, on devices whose camera flash modes
 * don't reach it. Where the device has no such service, setTorch throws.
 */
class MotorolaFlashController {

	private final Object hardwareService;
	private final Method setFlashlightEnabled;

	MotorolaFlashController() throws Exception {
		Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
		IBinder binder = (IBinder) getService.invoke(null, "hardware");
		if (binder == null) {
			throw new IllegalStateException("No hardware service on this device");
		}
		Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
		hardwareService = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
		setFlashlightEnabled = hardwareService.getClass().getMethod("setFlashlightEnabled", boolean.class);
	}

	void setTorch(boolean on) throws Exception {
		setFlashlightEnabled.invoke(hardwareService, on);
	}
}
