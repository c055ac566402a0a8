/*
 * Runs a boxing round timer as a foreground service, driven by "BOX_START" and "BOX_STOP"
 * broadcasts. A start broadcast stores the round and rest lengths and a program number, then posts
 * the startTime runnable on the handler. That runnable counts a round down (programs 1 to 3) or up
 * (4 to 6), or runs a free clock that beeps at fixed marks (7 to 9). When a round ends it hands
 * over to descTime for the rest countdown, which at zero hands back to startTime. Each tick
 * broadcasts "BOX_TIME" with displayText and rewrites notification 678, whose builder onStart must
 * create before any tick runs.
 */
package com.cyreren.relojboxeo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

public class Tick extends Service{

	private final Handler handler = new Handler();
	/**
	 * Wall-clock start of the current round; each tick derives its display from the time elapsed
	 * since then, so late handler posts don't add drift.
	 */
	private long mStartTime;
	private Intent intt;
	private long mSecDescanso;
	/**
	 * Read as seconds; every program divides it by 60 before use.
	 */
	private long mSecActividad;
	private String displayText;
	/**
	 * Wall-clock start of the current rest, set when a round ends.
	 */
	private long mStartDesc;
	private long mTickSec = 0;
	/**
	 * True while descTime is running; it picks the notification title and which runnable BOX_STOP
	 * removes.
	 */
	boolean Descanso = false;
	private int Cuenta;

	MediaPlayer player_tono = new MediaPlayer (); 
	MediaPlayer player_ten = new MediaPlayer (); 
	ToneGenerator tg;

	/**
	 * Chooses the tick behaviour in startTime and whether the bell (1 to 3) or the generated tone
	 * (others) marks a start.
	 */
	int programa;

	Intent inte;
	NotificationCompat.Builder mBul;
	NotificationManager mNotificationManager;
	PendingIntent pendIntent;


	// handle start/stop broadcasts
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			Log.d("Tick", "Accion: "+action);
			if (action.equals("BOX_START")) {
				mStartTime = System.currentTimeMillis();
				mSecActividad = Long.parseLong(intent.getExtras().getString("actividad"));
				mSecDescanso = Long.parseLong(intent.getExtras().getString("descanso"));
				programa = Integer.parseInt(intent.getExtras().getString("programa"));
				handler.removeCallbacks(startTime);
				handler.removeCallbacks(descTime);
				Descanso = false;
				// Parsing the extras throws NumberFormatException on non-numeric text; removing
				// any pending tick or rest first keeps a repeated start from running two loops at once.
				if (programa ==1 | programa==2| programa==3)
					Tono();
				else TonoA();
				// The first round tick runs one second after the start sound.
				handler.postDelayed(startTime, 1000);
				Log.d("Tick", "TiempoActividad: "+intent.getExtras().getString("actividad"));
			}

			if (action.equals("BOX_STOP")) {
				// Only one of the two runnables is pending at a time, so only that one is removed;
				// the notification is then left with empty text.
				if (!Descanso) {
					handler.removeCallbacks(startTime);
					upDateNot("");
					mTickSec=0;
				}
				else {
					// Cleared before upDateNot so the emptied notification gets the plain title.
					Descanso = false;
					handler.removeCallbacks(descTime);
					upDateNot("");
					mTickSec=0;
				}
			}
		}
	};

	private Runnable descTime = new Runnable() { 
		public void run() {
			Descanso = true;
			long millis = System.currentTimeMillis() - mStartDesc;
			// With descanso 30, the display reads "00" after 30 s.
			int seconds = (int) (millis / 1000);
			// Pads the remaining rest seconds to two digits; with descanso 30 and 25 s elapsed,
			// 30-25=5 gives "05".
			if( mSecDescanso-seconds>= 10){
				displayText = String.valueOf(mSecDescanso-seconds);
			}else{
				displayText = "0"+(mSecDescanso-seconds);
			}
			if(displayText.equals("00"))
			{
				// Resetting the round start here makes the next round count from the end of the
				// rest.
				mStartTime = System.currentTimeMillis();
				handler.removeCallbacks(descTime );
				if (programa ==1 | programa==2| programa==3)
					Tono();
				else TonoA();
				upDateNot(displayText);
				intt = new Intent();
				intt.setAction("BOX_DESC");
				intt.putExtra("tiempo", displayText);
				sendBroadcast(intt);
				DisplayTime();
				handler.postDelayed(startTime, 100);	

			}
			else{
				// The ten-second warning sounds only for the countdown programs.
				if (programa ==1 | programa==2| programa==3)
					if (displayText.equals("10"))
						TenSec();
				upDateNot(displayText);
				// Polls every 100 ms, so each displayed second is sent about ten times.
				handler.postDelayed(this, 100);
				DisplayTime(); 
			}
		}};

		private Runnable startTime = new Runnable() { 
			public void run() {
				Descanso=false;
				long millis = System.currentTimeMillis() - mStartTime;
				// Splits the elapsed time into whole minutes and the seconds within the current
				// minute.
				int seconds = (int) (millis % 60000 / 1000);
				int minutes = (int) (millis / 60000);

				switch (programa) {
				case 1:
				case 2:
				case 3:
					// With actividad 180 and 20 s elapsed, minutes is 0 and seconds 20, giving
					// "0"+(3-1-0)+":"+(60-1-20) = "02:39"; the display reads "00:00" from 179 s
					// on.
					if( 60-1-seconds >= 10){
						displayText = "0"+(mSecActividad/60-1-minutes)+":"+(60-1-seconds);
					}else{
						displayText = "0"+(mSecActividad/60-1-minutes)+":0"+(60-1-seconds);
					}
					if (programa ==1 | programa==2| programa==3)
						if (displayText.equals("00:10"))
							TenSec();
					// Round over: record the rest start, announce it with BOX_DESC, ring the bell
					// and let descTime take over.
					if(displayText.equals("00:00"))
					{
						mStartDesc = System.currentTimeMillis();
						upDateNot(displayText);
						intt = new Intent();
						intt.setAction("BOX_DESC");
						intt.putExtra("tiempo", displayText);
						sendBroadcast(intt);
						DisplayTime();
						handler.removeCallbacks(startTime );
						Tono();
						handler.postDelayed(descTime, 100);	

					}
					else{
						upDateNot(displayText);
						handler.postDelayed(this, 100);
						DisplayTime(); 
					}
					break;
				case 4:
				case 5:
				case 6:
					if( seconds >= 10){
						displayText = String.valueOf(seconds);
					}else{
						displayText = "0"+seconds;
					}
					// Counts seconds up and ends at actividad/60. For example, actividad "1800"
					// ends the round when the display reaches "30", and "300" when it reaches "05".
					if(seconds == mSecActividad/60)
					{
						mStartDesc = System.currentTimeMillis();
						upDateNot(displayText);
						intt = new Intent();
						intt.setAction("BOX_DESC");
						intt.putExtra("tiempo", displayText);
						sendBroadcast(intt);
						DisplayTime();
						handler.removeCallbacks(startTime );
						TonoA();
						handler.postDelayed(descTime, 100);	

					}
					else{
						upDateNot(displayText);
						handler.postDelayed(this, 100);
						DisplayTime(); 
					}
					break;
				// Free clock in mm:ss that never ends on its own; it beeps and sends BOX_CUENTA
				// whenever the seconds read "00".
				case 7:
					String minr;
					String segr;
					if (minutes<10)
						minr="0"+minutes;
					else minr = String.valueOf(minutes);
					if (seconds<10)
						segr="0"+seconds;
					else segr = String.valueOf(seconds);
					displayText = minr+":"+segr;
					DisplayTime();
					upDateNot(displayText);
					if (segr.equals("00")){
						TonoA();
						intt = new Intent();
						intt.setAction("BOX_CUENTA");
						intt.putExtra("tiempo", displayText);
						sendBroadcast(intt);
					}
					handler.postDelayed(this, 1000);
					break;
				// Same clock, marking every 30 seconds.
				case 8:
					String mint;
					String segt;
					if (minutes<10)
						mint="0"+minutes;
					else mint = String.valueOf(minutes);
					if (seconds<10)
						segt="0"+seconds;
					else segt = String.valueOf(seconds);
					displayText = mint+":"+segt;
					DisplayTime();
					upDateNot(displayText);
					if (segt.equals("00")||segt.equals("30")){
						TonoA();
						intt = new Intent();
						intt.setAction("BOX_CUENTA");
						intt.putExtra("tiempo", displayText);
						sendBroadcast(intt);
					}
					handler.postDelayed(this, 1000);
					break;
				// Same clock, marking every 15 seconds.
				case 9:
					String mintr;
					String segtr;
					if (minutes<10)
						mintr="0"+minutes;
					else mintr = String.valueOf(minutes);
					if (seconds<10)
						segtr="0"+seconds;
					else segtr = String.valueOf(seconds);
					displayText = mintr+":"+segtr;
					DisplayTime();
					upDateNot(displayText);
					if (segtr.equals("00")||segtr.equals("15")||segtr.equals("30")||segtr.equals("45")){
						TonoA();
						intt = new Intent();
						intt.setAction("BOX_CUENTA");
						intt.putExtra("tiempo", displayText);
						sendBroadcast(intt);
					}
					handler.postDelayed(this, 1000);
					break;

				// Any other program posts nothing more, so the loop stops after this tick.
				default:
					break;
				}
			}};
			/**
			 * Reuses id 678, the id given to startForeground, so the foreground notification is
			 * replaced rather than a second one added; during rest the title gets the rest suffix.
			 */
			private void upDateNot(String txt)
			{
				if (!Descanso){
					mBul.setContentTitle(getResources().getString(R.string.app_name));
					mBul.setContentText(txt);
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(678, mBul.build());
				}else{
					mBul.setContentTitle(getResources().getString(R.string.app_name)+"-"+getResources().getString(R.string.endesc));
					mBul.setContentText(txt);
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(678, mBul.build());
				}
			}
			/**
			 * Sends the current displayText to listeners of "BOX_TIME".
			 */
			private void DisplayTime() {

				intt = new Intent();
				intt.setAction("BOX_TIME");
				intt.putExtra("tiempo", displayText);
				sendBroadcast(intt);

			}
			/**
			 * Works only as a started service; binding returns no interface.
			 */
			@Override
			public IBinder onBind(Intent intent) {
				return null;
			}

			@Override
			public void onDestroy() {
				// Tick callbacks are removed before the players and the tone generator are
				// released, so no pending run can start a released one.
				unregisterReceiver(receiver);        // unregister our receiver
				handler.removeCallbacks(startTime);
				handler.removeCallbacks(descTime);
				player_ten.release();
				player_tono.release();
				tg.release();
				stopForeground(true);
				super.onDestroy();
			}

			@Override
			public void onCreate() {
				Log.d("Tick", "Creado");
				// register our receiver
				IntentFilter filter = new IntentFilter();
				filter.addAction("BOX_START");
				filter.addAction("BOX_STOP");
				registerReceiver(receiver, filter);

				// The generated tone plays on the alarm stream at full volume, while the two sound
				// files play on the music stream.
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
				AudioManager amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE); 
				int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Raises the music stream to its maximum with no flags, so no volume UI is shown.
				amanager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume,0);

				try {
					// Prepared here so that a later start() plays at once; if the file can't be
					// opened, the player stays unprepared.
					AssetFileDescriptor afd = this.getAssets().openFd("raw/Bel.mp3");
					player_tono.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player_tono.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
					player_tono.prepare();
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// rewind so the sound can be played again
				player_tono.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.seekTo(0);
					}
				});
				// Loads the ten-second warning sound the same way as the bell.
				try {
					AssetFileDescriptor af = this.getAssets().openFd("raw/hit.mp3");
					player_ten.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player_ten.setDataSource(af.getFileDescriptor(),af.getStartOffset(),af.getLength());
					player_ten.prepare();
					af.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Rewound on completion, like the bell.
				player_ten.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.seekTo(0);
					}
				});
			}
			@Override
			public void onStart(Intent intent, int startId) {
				Log.d("Tick", "Empezo");
				//Notification
				inte = new Intent(this, MainActivity.class);
				inte.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pendIntent = PendingIntent.getActivity(this, 0,
						inte, 0);
				mBul = new NotificationCompat.Builder(this).setContentTitle(getResources().getString(R.string.app_name)).setContentIntent(pendIntent).setOngoing(true).setSmallIcon(R.drawable.ic_launcher)
						.setOnlyAlertOnce(true);
				// Creates mBul, which upDateNot needs, and keeps the service in the foreground
				// under the same id.
				startForeground(678, mBul.build());
			}
			void Tono(){
				player_tono.start();
			}
			void TonoA(){
				// A one-second generated tone.
				tg.startTone(ToneGenerator.TONE_CDMA_HIGH_PBX_L,1000);
			}
			void TenSec(){
				player_ten.start();
			}
			private int tickCounter= 0;
}
