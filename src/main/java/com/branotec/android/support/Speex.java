/*
 * Wraps the native "speex" library through JNI, and the library is loaded once when the class is
 * initialised. The native methods work on caller-supplied byte arrays. Start and Stop bracket the
 * native state: Start calls init and sets started, and Stop calls destroy only while started is
 * true. Calling Stop twice, or without Start, therefore never reaches destroy.
 */
package com.branotec.android.support;

public class Speex
{
	public static final int packetSize = 320;

	/**
	 * If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class cannot
	 * be used.
	 */
	static
	{
		// We need to load the library to use it
		System.loadLibrary("speex");
	}

	public native int init(int compression, int echoTailLength,
			int echoDelayBufferSize);

	public native int destroy();

	public native int getSilencePacket(byte[] data, byte[] encodedData);

	public native int preprocess(byte[] data);

	public native float setQuality(int quality);

	public native int appJNI(byte[] micFrame, byte[] packet,
			byte[] encoded, byte[] decoded, int encodedFrameCount,
			int decodedFrameIndex, byte[] echoCancelled, boolean echoCancel,
			boolean noPlayback, boolean micMuted);

	public native void preprocess_estimate_update(byte[] data);

	public native void encodeChunkPacket(byte[] bufferRemaining);

	public native int setDecodeBuffer(byte[] bufferRemaining, int count);

	public native void releaseDecodeBuffer(byte[] bufferRemaining);

	public native int decodeChunk(byte[] buffer);

	public native void startChunk(byte[] buffer);

	public native void finishChunk(byte[] buffer);

	public native int chunkCharPtr();

	public native int chunkBitPtr();

	public native int bitsRemaining();

	/**
	 * Start sets this before calling init. Stop reads it so that destroy runs at most once per
	 * Start.
	 */
	public boolean started = false;

	public void Start(int quality, int echoTailLength, int echoDelayBufferSize)
	{
		started = true;
		// Start's quality argument is passed to init as its compression argument.
		this.init(quality, echoTailLength, echoDelayBufferSize);
	}

	public void Stop()
	{
		if (started)
		{
			started = false;
			this.destroy();
		}
	}
}
