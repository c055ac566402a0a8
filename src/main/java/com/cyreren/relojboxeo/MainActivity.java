/*
 * Shows a clock driven by broadcasts from the Tick service and sends that service start and stop
 * commands. onCreate starts Tick and registers one receiver for three actions. The start and stop
 * button handlers send BOX_START, carrying the three fields, or BOX_STOP. onDestroy always drops
 * the receiver but stops Tick only when the screen is finishing.
 */
package com.cyreren.relojboxeo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity{

	private TextView tiempo;

	// shows the clock that Tick broadcasts
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			// All three actions carry the display text in the "tiempo" extra, whether it is the
			// round clock, the rest countdown or a count.
			tiempo.setText(intent.getStringExtra("tiempo"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// This must be set before registerReceiver, because a broadcast arriving earlier would
		// write to a null view.
		tiempo = findViewById(R.id.tiempo);
		startService(new Intent(this, Tick.class));
		IntentFilter filter = new IntentFilter();
		filter.addAction("BOX_TIME");
		filter.addAction("BOX_DESC");
		filter.addAction("BOX_CUENTA");
		registerReceiver(receiver, filter);
	}

	// Tick reads the three fields as String extras
	public void start(View v) {
		Intent intent = new Intent("BOX_START");
		intent.putExtra("actividad", texto(R.id.actividad));
		intent.putExtra("descanso", texto(R.id.descanso));
		intent.putExtra("programa", texto(R.id.programa));
		sendBroadcast(intent);
	}

	public void stop(View v) {
		sendBroadcast(new Intent("BOX_STOP"));
	}

	private String texto(int id) {
		// Empty fields are sent as empty strings, never null.
		return ((EditText) findViewById(id)).getText().toString();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// a rotation keeps the clock running; leaving the screen for good stops it
		if (isFinishing())
			stopService(new Intent(this, Tick.class));
		super.onDestroy();
	}
}
