/*
 * Runs one voice call as a background task. It sets up audio routing and, for a dialled call,
 * first asks the server to place the call; it then loops, reading 320-byte mic frames, passing
 * them through the Speex wrapper and sending one UDP packet per five frames, while playing frames
 * decoded from a circular queue of received packets. The same loop charges credit once at the
 * start and then at each recurring interval, and drives the call screen through string
 * instructions handled in onProgressUpdate. Hold and resume come from the phone-state receiver or
 * from a remote StandBy meta packet. KillPhone, run from the finally block, releases mic, track,
 * socket and codec, and onPostExecute records the call. The recorder, buffers, queue counters and
 * quality are static, so they are shared across instances.
 */
package com.branotec.android.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.KeypadActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.network.UDP;
import com.branotec.android.protocol.MetaCommand;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.CallType;
import com.branotec.android.support.ChargeType;
import com.branotec.android.support.Convert;
import com.branotec.android.support.PhoneModel;
import com.branotec.android.support.RecentCall;
import com.branotec.android.support.Speex;
import com.branotec.android.support.WatchDog;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.util.Calendar;

/**
 * The Integer result is negative for setup failures: -1 when there is no user info or the call is
 * to the user's own number, -2 when call creation fails, and -3 when the mic is not initialised.
 * It is 0 once the call loop has run.
 */
public class IpPhone extends AbstractWeakReferenceAsyncTask<Void,String,Integer>{
	private static String logTag = IpPhone.class.getName();
	/**
	 * Shared by InitMic, ResetAudioSource and ReleaseMic. ReleaseMic sets it to null while a call
	 * is held, which is why CheckRecordingBuffer reads it into a local and checks it first.
	 */
	public static AudioRecord recorder = null;
	protected AudioTrack track = null;
	protected String serverIP;
	protected int serverPort;
	protected  static AudioManager audioManager;
	protected static SoundPool sounds;
    protected static int soundPriority = 1;
    /**
     * The tone fields hold sound ids returned by SoundPool.load, and the matching Stream fields
     * hold stream ids returned by play.
     */
    protected static int lineCallTone, lineCallToneStream;
    protected static int standByTone, standByToneStream;
    protected MediaPlayer calling = new MediaPlayer();
    protected static int quality;
    protected float startingCreditBalance;
    protected String callDate;
    public long startTime = 0;
    /**
     * A float, so that millisecond values divide into fractions of a minute, e.g. 30000 / 60000 =
     * 0.5.
     */
    protected static final float OneMinute = 60000;
    protected static int updateUIInterval = 100;
    /**
     * Milliseconds between recurring charges. InitIpPhone overwrites the initial 1 with the user's
     * incremental time times 1000.
     */
    protected static int chargeRecurringCostInterval = 1;
    protected static long sendStandbyPacketInterval = 5000;
    /**
     * Static and set when the class loads, so the 5000 ms standby timer carries over from one call
     * to the next.
     */
    protected static long previousStandbyPacketSent = SystemClock.elapsedRealtime();
    protected static final int UnitCountingDecimalPlaces = 3,UnitDisplayDecimalPlaces = 2;
    protected static final long ChargeOffset = 0;
    protected int status;
    protected boolean isCallHeld,putOnHold,stopped,allowTransmutation = true,isEchoCancel;
    public boolean lineCall;
    /**
     * 320 bytes hold one 20 ms frame: 160 16-bit samples at 8000 Hz. The 1600-byte buffers hold
     * five such frames, one packet.
     */
    protected static byte[] recordingBuffer = new byte[320];
    protected static byte[] encodedBuffer = new byte[UDP.maxCompressedPacketSize];
    protected static byte[] decodedBuffer = new byte[1600];
    protected static byte[] echoCancelledBuffer = new byte[320];
    protected static byte[] SilenceFrame = new byte[320];
    protected static byte[] SilencePacket = new byte[1600];
    protected static byte[] SpeexSilencePacket = new byte[UDP.maxCompressedPacketSize];
    protected static int SpeexSilenceLength = 4;
    protected Speex speex = new Speex();
    /**
     * Updated by CheckSocket each time a receive returns no packet, and stopped as soon as one
     * arrives. Once it reports a timeout, the call loop stops.
     */
    protected WatchDog watchDog = new WatchDog(15000);
    protected float voipUnitsConsumed,runningBalance;
    protected static boolean isLocalCall = false;
    protected int runningCountTotal;
    protected long minCallTimeMillis;
    protected static int standBys = 0;
    protected int totalCountSent = 0, totalCountReceived = 0, totalDataSent = 0, totalDataReceived = 0;
    protected final int udpOverhead = UDP.UDP_Header_Size;
    /**
     * Both stay -1 until InitMic and InitPlayer choose a size. ResetAudioSource reuses the
     * recording size.
     */
    private static int recordingBufferSize = -1, trackBufferSize = -1;
    private static long currentTime;

    protected static int RecordingBufferPackets, PlaybackBufferPackets, PlaybackBufferFrames;
    /**
     * Read once when the class loads and read again in InitIpPhone, so preference changes take
     * effect on the next call.
     */
    protected static int MaxMinPackets = Preferences.getInt(Preference.MinPackets);
    protected static int MinPacketsToPlay = Preferences.getInt(Preference.MinPacketsToPlay);

    protected UDP socket = null;
    protected double coefsTaken = 0,aggregatedCoefs = 0;

    /**
     * A ringing phone call holds this call and releases the mic; a return to idle resumes it.
     * Other states, such as off-hook, are ignored.
     */
    private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                String callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

                if (callState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    HoldCall();
                } else if (callState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                    ResumeCall();
                }
            }
        }
    };

    public static final int Encoding = AudioFormat.ENCODING_PCM_16BIT;
    public static final int SampleRate = 8000;
    public static final int Format = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Status moves from setup, to waiting for an answer (dialled calls only), to started, and then
     * to finished in the finally block of doInBackground.
     */
    public static final int Status_Call_Setup = 0, Status_Wait_For_Answer = 1, Status_Call_Started = 2, Status_Call_Finished = 3;
    protected static final String InstructionUpdateUnitCounter = "UpdateUnits", InstructionSetTimer = "SetTimer", InstructionUpdateDataCounter = "UpdateData";
    protected static final String InstructionHoldCall = "HoldCall", InstructionShowMessage = "ShowMessage";
    protected static final String InstructionUpdateChargeRate = "UpdateChargeRate", InstructionUpdateQuality = "UpdateQuality";
    protected static final String InstructionProcessMetaPacket = "ProcessMeta";
    protected static final String InstructionResumeCall = "Resumed!";

    protected static final String InstructionShowCallEndedOutOfCredit = "InstructionShowCallEndedOutOfCredit";
    /**
     * Any buffer size below 800 bytes is replaced by the matching default: 2240 for recording and
     * 1280 for playback.
     */
    protected static final int BufferTooSmall = 800,DefaultRecordingBufferSize = 2240,DefaultPlayerBufferSize = 1280;
    protected static final int PacketSize = 1600,FrameSize = 320;
    /**
     * 5 frames of 320 bytes make one 1600-byte packet, so frame and packet counters convert by a
     * factor of 5.
     */
    protected static final int FramesInPacket = 5;

    protected boolean receivedDTX = false;
    protected int encodedBytes = 0, encodedFrameCount = 0,decodedFrameIndex = 0;
    protected boolean playbackBufferWasEmpty = false, shouldPlayback = false;
    /**
     * Caps how many consecutive silent packets SendPacket may skip after it has sent one silence
     * marker.
     */
    private int dtxSkipMax = Preferences.getInt(Preference.DtxSkip), dtxSkipCounter = 0;
    private boolean sendDTX = false;

	protected static final int MaxMinFrames = 2;

    protected static final int queueLength = 18;

    /**
     * Ring buffer of received packets. head is the packet being decoded, tail is the next free
     * slot, and bufferedPacketCount counts the slots in use, up to 18.
     */
    protected byte[][] PlaybackQueue = new byte[queueLength][UDP.maxCompressedPacketSize];
    protected int head = 0, tail = 0;
    protected static int minCallTime = 1;
    /**
     * Start at the queue's full capacity so that the first PopPacket lowers them. AdjustPlayback
     * resets them to this value after each analysis.
     */
    protected int minPacketsInPlaybackBuffer = queueLength, minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer*FramesInPacket;
    /**
     * AdjustPlayback runs at most once per 6000 ms, checked only at packet boundaries.
     */
    long analysePeriod = 6000, previousCheckAdjustPlayback = SystemClock.elapsedRealtime();
    protected long intervalCallTime;
    protected ChargeType chargeType;

    protected enum Credit{OK,Low,Out}
    int minBufferedPacket;
    protected boolean createCall = false;
    protected CallType callType = CallType.ANSWERED;
	/**
	 * Used for an outgoing call. The socket is created in doInBackground only after CreateCall has
	 * set the server's UDP address.
	 */
	public IpPhone(Activity activity, boolean allowTransmutation) {

        super(activity);

        createCall = true;

        callType = CallType.DIALLED;

        quality = Preferences.getInt(Preference.CallQuality);

        this.allowTransmutation = allowTransmutation;

		isLocalCall = false;

        CallManager.UpdateLastActive();

		InitIpPhone();
	}
	
	/**
	 * Used for an answered call. The peer address is known already, so the socket is opened at
	 * once, after InitIpPhone.
	 */
	public IpPhone(Activity activity, String ip, int port,byte callerQuality, boolean localCall){

        super(activity);

        quality = callerQuality;

		isLocalCall = localCall;

		InitIpPhone();

		serverIP = ip;
		serverPort = port;

		socket = new UDP(serverIP, serverPort, 10, true);
	}
	
	/**
	 * Called about once a second from the call loop. Each call adds one rate sample for
	 * GetAverageCoef.
	 */
	protected void AggregateCoefs()
	{
		coefsTaken++;
		aggregatedCoefs += GetCoefValue();
	}
	
	/**
	 * Before any sample has been taken this computes 0.0 / 0.0, which yields NaN.
	 */
	public double GetAverageCoef()
	{
		return aggregatedCoefs/coefsTaken;
	}
	
	/**
	 * Creates a new pool each time because StopCallTone releases the pool and sets it to null.
	 */
	private void LoadSounds() {
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
		lineCallTone = sounds.load(Session.getContext(),R.raw.signal_warning,soundPriority);
		standByTone = sounds.load(Session.getContext(), R.raw.voice_quality, soundPriority);
		sounds.setVolume(lineCallTone, 1f, 1f);
	}
	
	/**
	 * True when the call screen should show data use instead of units. That is the case for a
	 * local call, a dialled call whose rate for the current quality is 0, missing user info, a
	 * non-prepaid user, or a received call without MT charging. The null check on userInfo comes
	 * before its fields are read.
	 */
	public static boolean IsCountingData(boolean userCreatedCall)
	{
		return isLocalCall || (userCreatedCall && GetCoefValue() == 0) || ServerHub.userInfo == null || !ServerHub.userInfo.isPrepaid
                || (!userCreatedCall && !ServerHub.userInfo.UsesMTCharging());
	}
	
	public static boolean IsLocalCall()
	{
		return isLocalCall;
	}

    @SuppressLint("InlinedApi")
	protected void InitIpPhone(){

		status = Status_Call_Setup;

        isEchoCancel = Preferences.getBoolean(Preference.EchoCancel);
		
		callDate = Convert.GetGMTString(Calendar.getInstance());
		
		audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);

        // Only models flagged by PhoneModel get a different audio mode. KillPhone checks the same
        // two flags to restore MODE_NORMAL.
        if(PhoneModel.ChangeVoIPProfile()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }else if(PhoneModel.ShouldSetModeInCommunication()){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

		audioManager.setSpeakerphoneOn(false);

		audioManager.setMicrophoneMute(false);
		
		try {
			// If registration fails, the call goes on without automatic hold on incoming phone
			// calls.
			Session.getContext().registerReceiver(incomingCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
		} catch (Exception e) {
			Session.logMessage(logTag, "Unable to register IncomingCallReceiver", e);
		}
			
		LoadSounds();

		isDataCount = IsCountingData(createCall);

		bufferedPacketCount = 0;
		RecordingBufferPackets = 1;
		PlaybackBufferPackets = 1;
		PlaybackBufferFrames = 1;

		// Zeroed on each call because these static arrays are shared and could hold data from an
		// earlier call.
		for(int i = 0; i < PacketSize; i++)
			SilencePacket[i] = 0;
		for(int i = 0; i < FrameSize; i++)
			SilenceFrame[i] = 0;

        for(int i = 0; i < SpeexSilencePacket.length; i++)
            SpeexSilencePacket[i] = 0;

		// The server gives times in seconds and the loop counts in milliseconds, e.g. a 60 s
		// minimum becomes 60000.
		minCallTime = ServerHub.userInfo.GetCallMinTime()*1000;
		chargeRecurringCostInterval = ServerHub.userInfo.GetCallIncrementalTime()*1000;

        MaxMinPackets = Preferences.getInt(Preference.MinPackets);
        MinPacketsToPlay = Preferences.getInt(Preference.MinPacketsToPlay);

	}
	
	/**
	 * The size is the larger of the stored setting and the platform minimum, raised to 1280 if
	 * under 800. For example, a setting of 0 with a minimum of 640 gives 640, which becomes 1280.
	 * The chosen size is saved back so the next call starts from it. Returns false, with the track
	 * left unplayed, if the AudioTrack does not initialise.
	 */
	public boolean InitPlayer(){

		boolean ok = false;

		int minBufferSize = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, Encoding);

        int bufferSetting = Preferences.getInt(Preference.PlaybackBufferSize);

		trackBufferSize = Math.max(bufferSetting, minBufferSize);

        if(trackBufferSize < BufferTooSmall)
            trackBufferSize = DefaultPlayerBufferSize;

        Preferences.setInt(Preference.PlaybackBufferSize, trackBufferSize);

		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SampleRate, AudioFormat.CHANNEL_OUT_MONO, Encoding, trackBufferSize, AudioTrack.MODE_STREAM);

		int state = track.getState();

		if (state != AudioTrack.STATE_INITIALIZED) {
			
			Session.logMessage(logTag, "AudioTrack initialization failed with error: " + state);

		} else {

			track.play();

			ok = true;

		}

		return ok;
	}

    @SuppressLint("InlinedApi")
    public static boolean InitMic() {

		boolean ok = false;

		int minBufferSize = AudioRecord.getMinBufferSize(SampleRate, Format, Encoding);

        int bufferSetting = Preferences.getInt(Preference.RecordingBufferSize);

		recordingBufferSize = Math.max(bufferSetting, minBufferSize);

        if(recordingBufferSize < BufferTooSmall)
            recordingBufferSize = DefaultRecordingBufferSize;

        Preferences.setInt(Preference.RecordingBufferSize, recordingBufferSize);

        int startIndex = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            startIndex = 7;

        for(int i = startIndex; i <= 7; i++) {

            recorder = new AudioRecord(i, SampleRate, Format, Encoding, recordingBufferSize);

            int state = recorder.getState();

            if (state == AudioRecord.STATE_INITIALIZED) {

                recorder.startRecording();

                ok = true;

                break;

            }else {

                Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + i);

            }
        }

		return ok;
	}

    @SuppressLint("InlinedApi")
    public static void ResetAudioSource(){

        if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){

            recorder.stop();

        }

        recorder.release();

        int startIndex = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            startIndex = 7;

        for(int i = startIndex; i <= 7; i++) {

            recorder = new AudioRecord(i, SampleRate, Format, Encoding, recordingBufferSize);

            int state = recorder.getState();

            if (state == AudioRecord.STATE_INITIALIZED) {

                recorder.startRecording();

                break;

            }else {

                Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + i);

            }
        }
    }

	/**
	 * Only numbers starting with "#" but not "##" are false. For example, "#12" gives false, while
	 * "##12", "0044…", "+44…" and "123" give true.
	 */
	protected boolean IsLineCall(String num)
	{
		return num.startsWith("##") || num.startsWith("00") || num.startsWith("+") || (!num.startsWith("#"));
	}

	/**
	 * For a prepaid user who cannot call without credit, or for a non-prepaid line call without
	 * transmutation, the warning tone plays first and the thread waits 2 s. Then the "calling"
	 * sound loops on the voice-call stream until StopCallTone. Failures to open or prepare it are
	 * logged, and the call setup continues.
	 */
	protected void PlayCallTone(boolean isLineCall,boolean allowTransmutation) {

		try {

            if(ServerHub.userInfo.isPrepaid && !ServerHub.userInfo.CanPlaceCallWithNoCredit()){

                PlayLineCallTone();

                try {

                    synchronized (this) {
                        wait(2000);
                    }

                }catch (InterruptedException e) {

                    Session.logMessage(logTag, "Error during wait()", e);

                }

            }

			if(!ServerHub.userInfo.isPrepaid && (isLineCall == true) && !allowTransmutation){
				
				PlayLineCallTone();
				
				try{
					
					synchronized (this) {
						wait(2000);
					}
					
				}catch(InterruptedException e){
					
					Session.logMessage(logTag, "Error during wait()", e);
					
				}
				
			}

			
			AssetFileDescriptor afd = GetActivity().getResources().openRawResourceFd(R.raw.calling);

			calling = new MediaPlayer();

			calling.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

			calling.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			calling.setLooping(true);

			calling.prepare();
			calling.start();

		} catch (IllegalArgumentException e) {

			Session.logMessage(logTag, "PlayRingtone Exception", e);

		} catch (SecurityException e) {

			Session.logMessage(logTag, "PlayRingtone Exception", e);

		} catch (IllegalStateException e) {

			Session.logMessage(logTag, "PlayRingtone Exception", e);

		} catch (IOException e) {

			Session.logMessage(logTag, "PlayRingtone Exception", e);

		}
	}

	/**
	 * Can be called repeatedly: each player is set to null after release, so later calls skip it.
	 * Tones played afterwards need LoadSounds again.
	 */
	protected void StopCallTone() {
		
		try{
			
			if (sounds != null) {
				
				sounds.stop(lineCallToneStream);
				sounds.stop(standByTone);
				
				sounds.unload(lineCallToneStream);
				sounds.unload(standByToneStream);
				
				sounds.release();
				sounds = null;
				
			}
			
			if (calling != null) {

				if (calling.isPlaying()) {
					calling.stop();
				}
				
				calling.release();
				calling = null;
				
			}
			
		}catch(IllegalStateException e){
			
			Session.logMessage(logTag, "StopTone", e);
			
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {

		try {

            if(ServerHub.userInfo == null)
                return -1;

            startingCreditBalance = ServerHub.userInfo.GetCreditBalance();

            Session.SetCallEnded(false);
            // Raises the thread to audio priority so the per-frame loop keeps up with 20 ms
            // frames.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			if(createCall){

                String inboundNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(Session.GetLastNumberDialled());

                String userNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(ServerHub.userInfo.GetUserExt() + "");

                if(inboundNumber.equalsIgnoreCase(userNumber)){

                    CallActivity.SetErrorMessage("Busy");

                    return -1;

                }

				if (!CreateCall(allowTransmutation)) {

					StopCallTone();

					return -2;

				}
				
				StopCallTone();

				socket = new UDP(ServerHub.callDetails.udpIp, ServerHub.callDetails.udpPort, 10, true);

			}
			
			startTime = SystemClock.elapsedRealtime();

			publishProgress(InstructionSetTimer);

			ChargeInitialCost();
			
			UpdateUI();

			nextUpdateUI = startTime + updateUIInterval;

            // The first recurring charge falls once the minimum time is over, e.g. start plus
            // 60000 ms, and then every chargeRecurringCostInterval after that.
            nextChargeRecurringCost = startTime + minCallTime - ChargeOffset;

            Session.SetCallInProgress(true);

			InitPlayer();

			InitMic();
			
			// The dialling side sends {id, 0} and the answering side {id, 1}. onPostExecute resets
			// the id to -1, so a later call without a new id sends nothing here.
			if(CallDetails.conversationId != -1){

                byte[] sendData;

                if(createCall) {

                    sendData = new byte[2];

                    sendData[0] = CallDetails.conversationId;

                }else{

                    sendData = new byte[]{CallDetails.conversationId, 1};
                }

                socket.SendPacket(sendData, sendData.length);
			}
			
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {

				publishProgress(CallActivity.Error_Audio_Error);

				return -3;
			}
			
			int speexSetting = Session.GetRelativeQuality(quality), echoTailLength = Preferences.getInt(Preference.EchoTailLength), echoDelayBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize), echoDelayFrames;
			
			// Echo delay in frames is the configured delay plus the playback start threshold in
			// frames, e.g. 10 + 2 × 5 = 20.
			echoDelayFrames = echoDelayBufferSize + MinPacketsToPlay*FramesInPacket;

            speex.Start(speexSetting,echoTailLength,echoDelayFrames);

            // The model-specific delays are computed after the codec has already been started and are not applied
            if(PhoneModel.IsMI1() || PhoneModel.IsMI2()){

                echoDelayFrames = 18 + MinPacketsToPlay*FramesInPacket;

                Preferences.setBoolean(Preference.EchoCancel, true);

                isEchoCancel = true;

            }else if(PhoneModel.IsLGLTEWarp()){

                echoDelayFrames = 20 + MinPacketsToPlay*FramesInPacket;

                Preferences.setBoolean(Preference.EchoCancel, true);

                isEchoCancel = true;

            }

			publishProgress(InstructionUpdateQuality);

			publishProgress(InstructionUpdateChargeRate);

			status = Status_Call_Started;


            long nextCoefInterval = 1000, previousCoef = 0;

			// The loop runs while no end has been requested and the session still shows a call in
			// progress; EndCall and the meta handlers clear one or both.
			while(!stopped && Session.IsCallInProgress())
			{
				
				currentTime = SystemClock.elapsedRealtime();
				
				if(currentTime >= nextUpdateUI){

					UpdateUI();

                    nextUpdateUI += updateUIInterval;
				}

                if(currentTime >= nextChargeRecurringCost){

                    ChargeRecurringCost();

                    nextChargeRecurringCost += chargeRecurringCostInterval;

                }

                // When active, the order is: drain received packets, read one frame, run the
                // codec, send every fifth frame, then play one frame. The blocking mic read paces
                // each pass to about one frame.
                if(!isCallHeld && !putOnHold){

                    CheckSocket();

                    CheckRecordingBuffer();

                    JNI();

                    SendPacket();

                    CheckPlaybackBuffer();

                    if(currentTime >= previousCoef + nextCoefInterval){

                        AggregateCoefs();

                        previousCoef = currentTime;
                    }
                }else {
                    // While held, a packet goes out every 5 s. A local hold sends a StandBy meta
                    // packet. A remote hold sends a silence packet and keeps draining the socket,
                    // so that an incoming voice packet can trigger ResumeCall.
                    if (currentTime >= previousStandbyPacketSent + sendStandbyPacketInterval) {
                        if (isCallHeld) {
                            SendStandBy();
                        } else if (putOnHold) {
                            socket.SendPacket(SpeexSilencePacket, SpeexSilenceLength);
                            CountSent(SpeexSilenceLength);
                            CheckSocket();
                        }
                        previousStandbyPacketSent = SystemClock.elapsedRealtime();
                    }
                    synchronized (this) {
                        wait(500);
                    }
                }
            }

        } catch (Exception e) {
			
			stopped=true;
			
			Session.logMessage(logTag, "IpPhone Main", e);

		} finally{
			
			Session.SetCallInProgress(false);

			status = Status_Call_Finished;

			stopped = true;
			
			KillPhone();
			
		}
		return 0;
	}
	
	/**
	 * Shows whole seconds since startTime, based on elapsedRealtime.
	 */
	public  String GetCallTime(){
		
		String time;
		
		if (startTime < 0){
			time = "00:00";
		} else {
			time = GetDurationString(((int)((SystemClock.elapsedRealtime() - startTime)/1000)));
		}
		
		return time;
	}

	/**
	 * Hours appear only when non-zero. For example, 3725 gives 1 h, 2 min, 5 s, shown as
	 * "01:02:05", and 65 gives "01:05".
	 */
	public  String GetDurationString(int duration){
		
		String time = "";
		
		int hours = duration/3600, minutes = (duration%3600)/60, seconds = (duration%3600)%60;
		
		if(hours > 0){
			time += ((hours < 10)?"0":"") + hours + ":";
		}
			time += ((minutes < 10)?"0":"") + minutes + ":" + ((seconds < 10)?"0":"") + seconds;
		
		return time;
	}

    DatagramPacket packet;

	/**
	 * Drains every waiting packet in one pass. A packet under 9 bytes that arrives while the queue
	 * is empty marks DTX. A packet of exactly the maximum compressed size is a meta command read
	 * from its first byte. Anything else is voice: it resumes a remote hold and is queued.
	 * Playback then starts once more than MinPacketsToPlay packets are queued, e.g. 3 when the
	 * setting is 2, and it stops when the queue is empty.
	 */
	protected void CheckSocket(){

        do {

            packet = socket.ReceivePacket(UDP.maxCompressedPacketSize);


            if (packet == null) {

                watchDog.Update();
                if (watchDog.IsTimedOut()) {
                    stopped = true;
                    publishProgress(CallActivity.Text_Call_Ended);
                }
				
				if(bufferedPacketCount == 0){
					playbackBufferWasEmpty = true;
				}

                break;

            }

            if(watchDog.IsStarted())
                watchDog.Stop();

			int length = packet.getLength();
			
			CountReceived(length);

			if(length < 9 && bufferedPacketCount == 0){
				receivedDTX = true;
			}else if(length == UDP.maxCompressedPacketSize){
                ProcessMetaPacket(packet.getData()[0]);
			}else{
				if(putOnHold) {
					ResumeCall();
				}

                PushPacket(packet);
            }
        }while(packet != null);

		if(bufferedPacketCount > MinPacketsToPlay){
			shouldPlayback = true;
		}

		// With a threshold of 0, silence arriving into an empty queue keeps playback off. The two
		// flags clear only once a voice packet has been queued.
		if(playbackBufferWasEmpty == true && receivedDTX == true && MinPacketsToPlay == 0)
        {
            shouldPlayback = false;

            if(bufferedPacketCount > 0)
            {
                receivedDTX = false;
                playbackBufferWasEmpty = false;
            }
	    }

        if(bufferedPacketCount == 0){
            shouldPlayback = false;
        }
	}

	/**
	 * Reads one 320-byte frame. When the mic has been released for a hold, the buffer keeps its
	 * previous contents.
	 */
	public void CheckRecordingBuffer(){
		
		AudioRecord mic = recorder;
		if (mic != null){

            mic.read(recordingBuffer,0,FrameSize);

		}
		
	}

	/**
	 * Always encodes the current mic frame. It decodes from the head packet only while playing,
	 * and otherwise passes null. encodedFrameCount is the frame's slot in the outgoing packet.
	 * decodedFrameIndex wraps from 4 back to 0 as the head packet's five frames are used.
	 */
	public void JNI(){
		
		if(!shouldPlayback){

            if(audioManager.isMicrophoneMute())
			    encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, true, true);
            else
                encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, true, false);

        }else{

            if(audioManager.isMicrophoneMute())
                encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, false, true);
            else
                encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, false, false);
			
			decodedFrameIndex++;
			if(decodedFrameIndex == FramesInPacket){
				decodedFrameIndex = 0;
			}
		}
		encodedFrameCount++;
	}
	
	/**
	 * Writes exactly one frame each pass, silence when not playing, so the track is fed at the
	 * loop's pace. For example, 3 queued packets make 15 frames; after five writes the count is
	 * 10, a multiple of 5, so the head packet is popped.
	 */
	public void CheckPlaybackBuffer(){
		
		if(shouldPlayback){

            track.write(decodedBuffer,decodedFrameIndex*FrameSize,FrameSize);

			bufferedFrameCount--;
			
			if(bufferedFrameCount < minFramesInPlaybackBuffer){
                minFramesInPlaybackBuffer = bufferedFrameCount;
			}
			
			if(bufferedFrameCount%FramesInPacket == 0){
				
				PopPacket();

				if(currentTime >= previousCheckAdjustPlayback + analysePeriod){
					AdjustPlayback();
				}
				
			}

            receivedDTX = false;
            playbackBufferWasEmpty = false;

		}else{
			track.write(SilenceFrame, 0, FrameSize);
			
		}
		
	}
	
	/**
	 * Acts only when five frames have been encoded. An output under 9 bytes is treated as silence.
	 * The first such packet sends the 4-byte silence marker, and the next ones are skipped until
	 * dtxSkipCounter reaches dtxSkipMax. For example, with a limit of 3: one marker, three skips,
	 * then the encoded packet is sent and the counter resets.
	 */
	protected void SendPacket(){
		
		if(encodedFrameCount == FramesInPacket){

            encodedFrameCount = 0;
			
			if(encodedBytes < 9 && dtxSkipCounter < dtxSkipMax){

                if(!sendDTX) {

                    socket.SendPacket(SpeexSilencePacket, SpeexSilenceLength);

                    CountSent(SpeexSilenceLength);

                    sendDTX = true;
                }else{

                    dtxSkipCounter++;

                }

			}else{
                sendDTX = false;
                socket.SendPacket(encodedBuffer, encodedBytes);
                CountSent(encodedBytes);
		        dtxSkipCounter = 0;
            }
		}
	}
	
	/**
	 * Trims latency using the lowest queue level seen since the last check. For example, with a
	 * lowest level of 6 packets (32 frames) and MaxMinPackets 2, it pops 4 packets (20 frames).
	 * framesToRemove then becomes 32 − 20 − 2 = 10, and that positive remainder is added to
	 * bufferedFrameCount.
	 */
	protected void AdjustPlayback(){
		int targetMinPackets = minPacketsInPlaybackBuffer - MaxMinPackets;
		int framesToRemove = minFramesInPlaybackBuffer - MaxMinFrames;

		if(targetMinPackets > 0){

            for(int i = 0; i < targetMinPackets; i++){
				PopPacket();
				bufferedFrameCount -= FramesInPacket;
			}
			
			framesToRemove = minFramesInPlaybackBuffer - targetMinPackets*FramesInPacket - MaxMinFrames;
		}
		
		if(framesToRemove > 0){
			bufferedFrameCount += framesToRemove;
		}
		
		previousCheckAdjustPlayback = SystemClock.elapsedRealtime();
		minPacketsInPlaybackBuffer = queueLength;
		minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer*FramesInPacket;
	}

    /**
     * Moves head forward with wrap-around, e.g. 17 becomes 0. It records the lowest packet count,
     * and the frame count at that moment, for AdjustPlayback.
     */
    protected void PopPacket(){
    	
    	head++;
		if(head >= queueLength){
			head -= queueLength;
		}
		bufferedPacketCount--;
		if(minPacketsInPlaybackBuffer > bufferedPacketCount){
            minPacketsInPlaybackBuffer = bufferedPacketCount;
            minFramesInPlaybackBuffer = bufferedFrameCount;
        } 	
    }
    
    /**
     * When all 18 slots are full, the packet is dropped. The queue stores the packet's data array
     * itself, not a copy.
     */
    protected void PushPacket(DatagramPacket packet){
    	
    	if(bufferedPacketCount < queueLength) {

            PlaybackQueue[tail] = packet.getData();

			tail++;
			
			if(tail >= queueLength)
			{
				tail -= queueLength;
			}
			
			bufferedPacketCount++;
			bufferedFrameCount += FramesInPacket;
    	}
    }
	
	/**
	 * Truncates to 5 decimal places, e.g. 0.1234567 gives 0.12345. Going through Float.toString
	 * uses the float's short decimal form instead of its exact binary value.
	 */
	public static float RemoveInsignificantDigits(float value)
	{
		return new BigDecimal(Float.toString(value)).setScale(5, BigDecimal.ROUND_DOWN).floatValue();
	}
	
	/**
	 * Rounds toward positive infinity, e.g. 0.1231 at 3 places gives 0.124.
	 */
	public static float Round(float value, int decimalPlaces)
	{
		return new BigDecimal(Float.toString(value)).setScale(decimalPlaces, BigDecimal.ROUND_CEILING).floatValue();
	}
	
	protected void UpdateUI()
	{
		publishProgress(InstructionSetTimer);
		
		isDataCount = IsCountingData(createCall);
		
		if(isDataCount)
		{
			publishProgress(InstructionUpdateDataCounter);
		}
		else
		{
			publishProgress(InstructionUpdateUnitCounter);
		}
	}

	/**
	 * Only users who cannot call without credit are checked. A balance of 0 or less is Out. A
	 * balance that would not stay above 0 after this charge is Low, e.g. 0.05 against 0.1.
	 */
	protected Credit CheckOutOfCredit(float intervalCharge){

        if(!ServerHub.userInfo.CanPlaceCallWithNoCredit()){

            float currentBalance = ServerHub.userInfo.GetCreditBalance();

            Session.logMessage("CheckOutOfCredit", "CurrentBalance: " + currentBalance);

            if(currentBalance <= 0f){

                Session.logMessage("CheckOutOfCredit", "Out of Credit!!");

                return Credit.Out;

            }else if((currentBalance - intervalCharge) <= 0f){

                Session.logMessage("CheckOutOfCredit", "Low Credit!");

                return Credit.Low;

            }
        }
		return Credit.OK;
	}
	
	protected void ChargeInitialCost()
	{
		float intervalCharge = GetInitialIntervalCharge();
		
		ChargeCost(intervalCharge);
	}
	
	protected void ChargeRecurringCost()
	{
        float intervalCharge = GetRecurringIntervalCharge();
		
		ChargeCost(intervalCharge);
	}
	
	/**
	 * Low and Out both end the call and show the out-of-credit message. Only OK charges the
	 * interval.
	 */
	protected void ChargeCost(float intervalCharge){

        Credit outOfCredit = CheckOutOfCredit(intervalCharge);

        if(outOfCredit == Credit.Out){

            EndCallOutOfCredit();

            publishProgress(InstructionShowCallEndedOutOfCredit);

        }else if(outOfCredit == Credit.Low) {

            EndCallOutOfCredit();

            publishProgress(InstructionShowCallEndedOutOfCredit);

        }else
        {
			UpdateUnitsConsumed(intervalCharge);
        }
	}
	
	/**
	 * The charge is rounded up to 3 places before it is added. runningBalance holds the rounded
	 * total consumed, which the unit counter displays, and the credit balance goes down by the
	 * rounded charge.
	 */
	protected void UpdateUnitsConsumed(float intervalCharge)
	{
        Session.logMessage(logTag, "IntervalCharge:" + intervalCharge);
		
		intervalCharge = Round(intervalCharge, UnitCountingDecimalPlaces);

        voipUnitsConsumed += intervalCharge;

        Session.logMessage(logTag, "VoIPUnitsConsumed: " + voipUnitsConsumed);

        float roundedUnitsConsumed = Round(voipUnitsConsumed, UnitCountingDecimalPlaces);

        runningBalance = roundedUnitsConsumed;

        Session.logMessage(logTag, "RunningBalance:" + runningBalance);

        ServerHub.userInfo.DecreaseCredit(intervalCharge);

	}
	
	/**
	 * For example, a 60000 ms minimum at a rate of 0.2 per minute gives 1 × 0.2 = 0.2.
	 */
	protected float GetInitialIntervalCharge(){

        float coef = GetCoef();

        float minCost = ((minCallTime / OneMinute) * coef);

		return minCost;
	}
	
	/**
	 * For example, a 6000 ms interval at a rate of 0.2 gives 0.1 × 0.2 = 0.02, truncated to 5
	 * places.
	 */
	protected float GetRecurringIntervalCharge(){

        float coef = GetCoef();

        float increaseCost = ((chargeRecurringCostInterval / OneMinute)*coef);

        increaseCost = RemoveInsignificantDigits(increaseCost);

		return increaseCost;
	}

    /**
     * percentageRemaining is the balance left divided by the interval cost, e.g. 0.01 / 0.02 =
     * 0.5. The returned cost therefore equals the balance left, and the next charge time moves
     * later in proportion.
     */
    protected float CalculatePartialIntervalTime(){

        float currentBalance = ServerHub.userInfo.GetCreditBalance();

        float balanceLeft = currentBalance - runningBalance;

        float intervalCost = GetRecurringIntervalCharge();

        float percentageRemaining = (balanceLeft/intervalCost);

        float partialIntervalCost = (percentageRemaining*intervalCost);

        int partialIntervalMillis = (int)(chargeRecurringCostInterval*percentageRemaining*1000);

        nextChargeRecurringCost += partialIntervalMillis;

        return partialIntervalCost;
    }

    /**
     * A local call costs nothing. A dialled call uses the outbound rates and an answered call the
     * MT rates. Quality 0 is low, 1 is medium, and any other value is high.
     */
    protected float GetCoef(){

        return isLocalCall?0f:createCall? GetCoefValue():GetMTCoefValue();

    }

	private static float GetCoefValue(){
		
		return quality==0?Session.lowCoef:(quality==1?Session.mediumCoef:Session.highCoef);
	}
	
	private static float GetMTCoefValue(){
		
		return quality==0?Session.lowMTCoef:(quality==1?Session.mediumMTCoef:Session.highMTCoef);
	}
	
	public float GetChargeRate()
	{
		return createCall? GetCoefValue():GetMTCoefValue();
	}
	
	/**
	 * Runs on the UI thread. The first value selects the action, and the meta and message
	 * instructions carry their argument in the second value. Any unmatched value is shown as an
	 * error text, which is how error strings published directly are displayed.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		try {
			String instruction = values[0];

			if(instruction == InstructionUpdateDataCounter)
			{
				int totalData = totalDataReceived + totalDataSent;
				CallActivity.UpdateDataCounter(totalData);
			}
			else if(instruction == InstructionUpdateUnitCounter)
			{
                CallActivity.UpdateUnitCounter(runningBalance);
			}

			else if (instruction == InstructionSetTimer) {

                Session.SetCallInProgress(true);
				String time = GetCallTime();
				CallActivity.SetCallTime(time);

			}else if (instruction == InstructionProcessMetaPacket) {

				// Applies the quality the peer announced, then queues a charge-rate refresh
				// because the rate depends on quality.
				Integer newQuality = Integer.parseInt(values[1]);
				CallActivity.UpdateQualityDisplay(newQuality);
				quality = newQuality;
				publishProgress(InstructionUpdateChargeRate);

			} else if(instruction == InstructionUpdateQuality) {

				// nothing to update

			} else if(instruction == InstructionUpdateChargeRate){

				CallActivity.UpdateChargeRate();

			} else if (instruction == InstructionHoldCall){

                // The pool may have been released by StopCallTone, so it is reloaded before the
                // standby tone plays.
                if(sounds == null)
                    LoadSounds();

				standByToneStream = sounds.play(standByTone, 1, 1, 1, 0, 1f);

				CallActivity.ShowMessage(CallActivity.Text_On_Hold);

			} else if(instruction == InstructionShowMessage){

				String message = values[1];

				if(message != null){

					CallActivity.ShowMessage(message);

				}

			} else if(instruction == InstructionShowCallEndedOutOfCredit){

                CallActivity.ShowOutOfCreditMessage();

			}else if(instruction == InstructionResumeCall){

				CallActivity.SetPhoneNumber(ServerHub.callDetails.GetPhoneNumber());

            }else{

				CallActivity.SetErrorMessage(instruction);

			}
		} catch (Exception e) {

			Session.logMessage(logTag, "Progress Update", e);

		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

        int elapsedTimeSeconds = 0;

        if(startTime > 0)
            elapsedTimeSeconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);

		int cost =(int)(Round(voipUnitsConsumed,2)*100);
		
		int data = totalDataReceived + totalDataSent;

        RecentCall recentCall = new RecentCall(callType,
                ServerHub.callDetails.GetPhoneNumber(),
                callDate,
                elapsedTimeSeconds,
                cost,
                data);

		Session.SaveNumberToDb(recentCall);
		
		CallDetails.conversationId = -1;
		
		StopCallTone();
		
		Session.SetCallInProgress(false);

		// A call screen left for the keypad could not mark the call ended in its onPause.
		if (GetActivity() == null || GetActivity().isFinishing()) Session.SetCallEnded(true);
		
		KeypadActivity.UpdateCallButton();
		
		startTime = 0;
		
		StopCallTone();
	}


	/**
	 * Returns the number unchanged, as a new string.
	 */
	protected String NumberReplacement(String number) {

		StringBuilder num = new StringBuilder(number);

		return num.toString();
	}

    /**
     * Routing results 2 and 22 accept the call, and 22 flips whether it is a line call. An
     * app-to-app number is normalised to "+" form, e.g. "0044…" becomes "+44…" and "44…" becomes
     * "+44…", while "#…" is left as is. A ClientCalling result of 3000 or more is logged as the
     * UDP port and counts as success; any other result is shown as an error.
     */
    protected boolean CreateCall(boolean allowTransmutation) {

        boolean success = false;

        String terminalId = Preferences.getString(Preference.TerminalID);
        long billingId = Preferences.getLong(Preference.BillingID);
        String phoneNumber = ServerHub.callDetails.GetPhoneNumber();

        lineCall = IsLineCall(phoneNumber) && allowTransmutation;
        String number = CallDetails.ApplyDiallingRules(phoneNumber);
        status = Status_Wait_For_Answer;
        int value = Session.Server.ClientRoutingSec(terminalId,
                billingId,
                number,
                lineCall);

        if (value == 2 || value == 22) {

            PlayCallTone(lineCall, this.allowTransmutation);

            publishProgress(InstructionUpdateChargeRate);

            if (value == 22) {
                lineCall = !lineCall;
            }

            byte callerIdType = 0;

            if (lineCall) {

                callerIdType = 1;

            } else {

                if (number.startsWith("00")) {

                    number = number.replaceFirst("00", "+");

                } else if (number.startsWith("+")) {

                    number = number.replaceFirst("\\+", "+");

                } else if (!number.startsWith("#")) {

                    number = "+" + number;

                }

                ServerHub.callDetails.SetPhoneNumber(number);

                publishProgress(InstructionResumeCall, number);
            }

            // The caller id type is 1 for a line call and 0 otherwise.
            Session.SetLastNumberDialled(ServerHub.callDetails.GetPhoneNumber(), callerIdType);

            if (!lineCall) {

                // A number reached through the app is stored as an app user after its digits are
                // cleaned. Failures are logged and do not stop the call.
                if (!Session.IsAppUser(phoneNumber)) {
                    try {
                        phoneNumber = Session.RemoveInvalidLongDigits(phoneNumber);
                        phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
                        Session.AddNumberToAppUsers(phoneNumber);
                    } catch (Exception e) {
                        Session.logMessage(logTag, "Invalid Long", e);
                    }

                }

            }

            value = Session.Server.ClientCalling(lineCall);

            if (value >= 3000) {

                Session.logMessage(logTag, "UDP Port: " + value);

                startingCreditBalance = ServerHub.userInfo.GetCreditBalance();

                success = true;

            } else {

                publishProgress(CallActivity.GetErrorMessage(value));

            }

        } else {

            publishProgress(CallActivity.GetErrorMessage(value));

        }

        return success;
    }
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	protected static void PlayLineCallTone(){

		try {

            lineCallToneStream = sounds.play(lineCallTone, 1, 1, 1, 1, 1f);

			Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);

			v.vibrate(500);
			
		} catch (Exception e) {

			Session.logMessage("IpPhone", "PlayBusyTone Exception", e);

		}

	}

	/**
	 * Each packet also counts the UDP header, e.g. a 4-byte silence marker adds 4 +
	 * UDP_Header_Size.
	 */
	protected void CountSent(int addSent)
	{
		addSent += udpOverhead;
		totalDataSent += addSent;
	}

	protected void CountReceived(int addReceived)
	{
		addReceived += udpOverhead;
		totalDataReceived += addReceived;
	}
	
	
	/**
	 * The quality meta packet goes out on its own thread, off the caller's thread. The shared
	 * quality, the stored preference and the codec setting are then updated.
	 */
	public void SetQuality(int Quality) {

		if (speex != null){

			publishProgress(InstructionUpdateChargeRate);

			Thread t = new Thread(new Runnable() {
				public void run() {
					socket.SendMetaPacket(Quality);
					totalCountSent++;
				}
			});
			t.start();

			IpPhone.quality = Quality;

            Preferences.setInt(Preference.CallQuality, Quality);

            SetRelativeQuality(Quality);

        }
	}

    protected void SetRelativeQuality(int quality){

        int speexSetting = Session.GetRelativeQuality(quality);

        speex.setQuality(speexSetting);

    }
	
	public int GetQuality() {
		return quality;
	}

	/**
	 * Ranges are tested in order, so quality codes must lie at or below Quality_9 and DTMF codes
	 * between that and DTMF_HASH. OutOfCredit and Stop end the loop, and StandBy switches it to
	 * remote hold.
	 */
	private void ProcessMetaPacket(byte metaByte){

		Session.logMessage(logTag, "Received meta packet " + metaByte);

        int meta = Convert.ByteToInt(metaByte);

        if (meta <= MetaCommand.Quality_9) {

            if (speex != null) {

                SetRelativeQuality(meta);

                publishProgress(InstructionProcessMetaPacket, Integer.toString(meta));

            }

        } else if (meta <= MetaCommand.DTMF_HASH) {

            ProcessDTMF(meta);

        } else if (meta == MetaCommand.OutOfCredit) {

            stopped = true;

            publishProgress(Session.AppStrings.Error_Out_Of_Credit);

        } else if (meta == MetaCommand.StandBy) {

            Session.logMessage(logTag, "StandBy Received");

            publishProgress(InstructionHoldCall);

            putOnHold = true;

        } else if (meta == MetaCommand.Stop) {

            stopped = true;

            publishProgress(CallActivity.Text_Call_Ended);

            CallActivity.Close();

        }

	}
	
	/**
	 * Static, so the queue fill level is shared by all instances and kept between calls until
	 * InitIpPhone or the queue updates change it.
	 */
	private static int bufferedPacketCount, bufferedFrameCount;
	public static boolean isDataCount;
	protected long nextUpdateUI, nextChargeRecurringCost;
	
	
	/**
	 * Sends the key as an offset from DTMF_0 on a separate thread.
	 */
	public void SendDTMF(final int numberPressed) {

		if (socket != null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
                    socket.SendMetaPacket(MetaCommand.DTMF_0 + numberPressed);
					totalCountSent++;
				}
			});
			t.start();
		}
	}
	
	private void ProcessDTMF(int meta){}
	
	/**
	 * Called from the loop thread every 5 s while the call is held locally.
	 */
	public void SendStandBy(){
		
		if(socket != null)
		{
			socket.SendMetaPacket(MetaCommand.StandBy);
			totalCountSent += 20;
		}
	}
	
	public int GetStatus() {
		return status;
	}
	
	public boolean IsTalking() {
		return (speex == null) ? false : speex.started;
	}
	
	public void HoldCall() {
		// The flag goes first so that the audio loop stops reading the mic before it is released.
		isCallHeld = true;
		
		// recorder becomes null here. CheckRecordingBuffer skips reading until ResumeCall reopens
		// the mic.
		ReleaseMic();
		
		Session.logMessage(logTag, "Call Held");
		
	}
	
	public void PutOnHold() {
		
		Session.logMessage(logTag, "Put On Hold");
		
		putOnHold = true;
	}
	
	/**
	 * Can run on the UI thread from the receiver, or on the loop thread from CheckSocket. After a
	 * local hold it waits 2 s and reopens the mic before clearing the flags, so the loop only
	 * returns to audio once a recorder exists.
	 */
	public void ResumeCall() {
    	
    	Session.logMessage(logTag, "Call Resumed");
    	
		if (isCallHeld) {
			
			synchronized (this) {
				
				try {
					wait(2000);
				} catch (InterruptedException e) {
					Session.logMessage(logTag, "Wait failed on ResumeCall()", e);
				}
			}
			
			InitMic();
		}
		
		publishProgress(InstructionResumeCall);
		
		putOnHold = false;
		
		isCallHeld = false;
		
		standBys = 0;
		
    }

    public boolean IsCallHeld(){
        return isCallHeld;
    }

    public boolean IsOnHold()
    {
        return putOnHold;
    }
	
	public void EndCall() {
		
		if (socket != null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					if (socket != null) {
						socket.SendMetaPacket(MetaCommand.Stop);
						totalCountSent++;
					}
				}
			});
			t.start();
			// The hang-up packet must be out before the call is marked over: the worker then closes the socket.
			try { t.join(1000); } catch (InterruptedException e) { Session.logMessage(logTag, "EndCall", e); }
		}
		
		StopCallTone();
		
		KeypadActivity.UpdateCallButton();
		
		Session.SetCallInProgress(false);
		
		stopped = true;
		
	}

    /**
     * Sends meta code 24 and waits up to 1 s for it, then stops the tones and the loop. The
     * session flag is not changed here.
     */
    public void EndReceivedCallOutOfCredit(){

        if(socket != null){

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    Session.logMessage(logTag, "Sending Out of Credit meta packet");

                    if (socket != null) {
                        socket.SendMetaPacket(24);

                        totalCountSent++;
                    }
                }


            });
            t.start();
            // The packet must be out before the call is marked over: the worker then closes the socket.
            try { t.join(1000); } catch (InterruptedException e) { Session.logMessage(logTag, "EndReceivedCallOutOfCredit", e); }
        }

        StopCallTone();

        stopped = true;
    }

	/**
	 * Reached from ChargeCost on the loop thread. It also sets the local credit balance to 0
	 * before the loop stops.
	 */
	public void EndCallOutOfCredit(){
		
		if (socket != null) {

			Thread t = new Thread(new Runnable() {
				public void run() {

					if (socket != null) {
						socket.SendMetaPacket(MetaCommand.OutOfCredit);

						totalCountSent++;
					}

				}
			});
			t.start();
			// The packet must be out before the call is marked over: the worker then closes the socket.
			try { t.join(1000); } catch (InterruptedException e) { Session.logMessage(logTag, "EndCallOutOfCredit", e); }
		}

        ServerHub.userInfo.SetCreditBalance(0f);

		StopCallTone();

		stopped = true;

	}

	private void ReleasePlayer() {
		
		if (track != null) {
			if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
				track.stop();
			}
			track.release();
			track = null;
		}
	}
	
	private void ReleaseMic() {
		if (recorder != null) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	
	/**
	 * Stops tones, frees mic and track, and restores the normal audio mode only for models whose
	 * mode was changed. It then closes and clears the socket, unregisters the receiver (a failure,
	 * e.g. after a failed registration, is only logged) and stops the codec.
	 */
	protected void KillPhone() {
		
		StopCallTone();
		
		ReleaseMic();
		
		ReleasePlayer();

		if(PhoneModel.ChangeVoIPProfile() || PhoneModel.ShouldSetModeInCommunication()){
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

        Session.DeactivateBluetooth(audioManager);

		if (socket != null) {
			
			socket.Close();
			
			socket = null;
		}
		
		try {
			
			Session.getContext().unregisterReceiver(incomingCallReceiver);
			
		} catch (Exception e) {
			
			Session.logMessage(logTag, "Unable to unregister IncomingCallReceiver" , e);
			
		}

		if(speex != null){

			speex.Stop();
		}
	}
}
