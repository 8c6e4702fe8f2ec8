package com.melmevo.android.headband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStartReceiver extends BroadcastReceiver
{

	/**
	 * Starts HeadbandService on any broadcast delivered here. The intent's action is not checked.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// This is when onCreate gets called for the service
		context.startService(new Intent(context, HeadbandService.class));

	}
}
