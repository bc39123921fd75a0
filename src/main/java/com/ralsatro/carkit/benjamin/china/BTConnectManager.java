/*
 * Manages one outgoing Bluetooth serial (RFCOMM) link and turns what it receives into messages for
 * the caller's Handler. connect() starts a ConnectThread that opens the socket, and on success it
 * hands the socket to connected(). connected() starts a ConnectedThread that reads fixed 7-byte
 * frames and writes outgoing bytes. Every state change goes through setState(), which also posts
 * success or disconnect codes, and the synchronized methods guard the two thread fields and the
 * state shared with those workers. Failed or lost links return to STATE_LISTEN through start(),
 * while stop() ends both threads and returns to STATE_NONE.
 */
package com.ralsatro.carkit.benjamin.china;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTConnectManager 
{
	/**
	 * Codes below are sent as the what value of messages to mHandler; the SPP_* ones report link
	 * results and NO marks a frame that failed a check.
	 */
	public static final int STATUS					=	0X00;


	public static final int MESSAGE_READ			=	0x01;
	public static final int SPP_CONNECTION_SUCCESS  =   0xFF;
	public static final int SPP_CONNECTION_FAIL  	=   0xFE;
	public static final int SPP_CONNECTION_DISCONNECT	=   0XFD;
	
	public static final int BT_CONNECT				=	0X02;
	public static final int BT_CONNECTED			=	0X03;
	public static final int BT_NO_CONNECT			=	0X04;
	
	public static final int OK						=	0X05;
	public static final int NO						=	0X06;
	
	public static final int CONNECT					=   0X0B;

	public static final int SMS						=	0X0C;
	public static final int EMAIL					=	0X0E;
	public static final int DEFAULT					=	0X0F;	
	public static final int SCREEN					=	0X10;
	public static final int TOAST					=	0X14;	
	
    /**
     * Link states held in mState; after construction only setState() writes it.
     */
    public static final int STATE_NONE = 0;      
    public static final int STATE_LISTEN = 1;     
    public static final int STATE_CONNECTING = 2; 
    public static final int STATE_CONNECTED = 3; 	
    
	/**
	 * Replaced by a new screen-waking lock on each SMS or email frame and on each write, so only
	 * the latest one is reachable through getWakeLock().
	 */
	private PowerManager.WakeLock mWakeLock;
	private PowerManager mPowerManager;

    /**
     * Both UUIDs are the standard Serial Port Profile service UUID; only the socket kind chosen in
     * connect() differs.
     */
    private static final UUID
    MY_UUID_SECURE =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID
    MY_UUID_INSECURE =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;
    /**
     * State before the latest setState(), so stop() can tell that a connect attempt just failed
     * (CONNECTING, then LISTEN).
     */
    private int preState;
    private Context thisContext;
    
    public BTConnectManager(Context context, Handler handler) 
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        thisContext = context;
        
        mPowerManager = (PowerManager) thisContext.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Records the previous state, then posts SPP_CONNECTION_SUCCESS on entering CONNECTED and
     * SPP_CONNECTION_DISCONNECT on entering NONE; LISTEN and CONNECTING post nothing.
     */
    private synchronized void setState(int state) 
    {
        LogShow("setState() " + mState + " -> " + state+"\t PreState -> "+preState,"i");
        preState = mState;
        mState = state;

        if(mState == STATE_CONNECTED)
        {
        	mHandler.sendEmptyMessage(SPP_CONNECTION_SUCCESS);       	
        }
        else if(mState == STATE_NONE)
        {
           	mHandler.sendEmptyMessage(SPP_CONNECTION_DISCONNECT);
        }
    }

    public synchronized int getState() 
    {
        return mState;
    }

    /**
     * Cancels any connect attempt and any open link, then marks the manager LISTEN; no server
     * socket is opened here. connectionFailed() and connectionLost() call it to return to idle.
     */
    public synchronized void start() 
    {
        LogShow("start","i");


        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}


        setState(STATE_LISTEN);
    }

    /**
     * Only a pending attempt is cancelled when the state is CONNECTING, while an open link is
     * always dropped before the new attempt starts.
     */
    public synchronized void connect(String address) 
    {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);

        if (mState == STATE_CONNECTING) 
        {
            if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        }


        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}


        // Below API 10 (GINGERBREAD_MR1) insecure RFCOMM sockets are not available, so a secure
        // socket is used; from API 10 on an insecure one is used, which skips authentication.
        boolean secure = false;
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
    		secure = true;
    	} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
    		secure = false;
    	}

		// The worker can only change state through synchronized methods, which wait until this one
		// returns, so CONNECTING is always set before any failure moves back to LISTEN.
		mConnectThread = new ConnectThread(device, secure);
       	mConnectThread.start();

        setState(STATE_CONNECTING);
    }

    /**
     * Called by ConnectThread after a successful connect; it cancels any leftover threads so a
     * single reader owns the new socket, then starts that reader and posts success through
     * setState().
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
    										device, final String socketType) 
    {
        LogShow("connected, Socket Type:" + socketType,"d");

        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}


        // ConnectedThread's constructor already posts BT_CONNECTED, so mHandler receives
        // BT_CONNECTED before SPP_CONNECTION_SUCCESS.
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();

        setState(STATE_CONNECTED);
    }

    /**
     * Closes the sockets so threads blocked in connect() or read() throw and exit, and interrupts
     * any thread still alive. Both fields are nulled while this lock is held, so the workers later
     * find they are no longer current and skip connectionFailed() and connectionLost().
     */
    public synchronized void stop()
    {
        LogShow("stop","d");

        if (mConnectThread != null)
        {
        	mConnectThread.cancel();
        	
        	if(mConnectThread.isAlive())
        		mConnectThread.interrupt();
        	
        	mConnectThread = null;
        
        }

        if (mConnectedThread != null)
        {
        	mConnectedThread.cancel();
        	
        	if(mConnectedThread.isAlive())
        		mConnectedThread.interrupt();
        	
        	mConnectedThread = null;
        }

        // A CONNECTING-then-LISTEN history means the last attempt failed, so FAIL is posted,
        // followed by DISCONNECT from setState(STATE_NONE).
        if(preState == STATE_CONNECTING  && mState == STATE_LISTEN)
        {
        	mHandler.sendEmptyMessage(SPP_CONNECTION_FAIL);
        }
        
        setState(STATE_NONE);
    }

    /**
     * Takes the reader under the lock but writes outside it, so a slow socket write doesn't block
     * state changes; when not CONNECTED the bytes are dropped without notice.
     */
    public void write(byte[] out) {
        ConnectedThread r;

        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }

        r.write(out);
    }

    /**
     * Both failure paths return to LISTEN through start() and post SPP_CONNECTION_FAIL. The worker
     * calls them while holding the manager lock, and start() nulls that worker's own field.
     */
    private void connectionFailed() 
    {
        start();

        mHandler.sendEmptyMessage(SPP_CONNECTION_FAIL);       
    }

    private void connectionLost()
    {
        start();

        mHandler.sendEmptyMessage(SPP_CONNECTION_FAIL);        
    }

    /**
     * Opens an outgoing RFCOMM socket; the blocking connect() runs on this thread, so the
     * synchronized caller returns at once.
     */
    private class ConnectThread extends Thread 
    {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) 
        {
            mmDevice = device;
            // Stays null if socket creation throws; run() then reports a failed connection.
            BluetoothSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";

            try {
                if (secure)
                {
                	tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
                	LogShow("MY_UUID_SECURE","i");
                }
                else
                {
                	tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                	LogShow("MY_UUID_INSECURE","i");
                }
            }        
            catch (IOException e) 
            {
                LogShow("Socket Type: " + mSocketType + "create() failed","e");
            }
            mmSocket = tmp;
        }

        public void run() 
        {
            LogShow("BEGIN mConnectThread SocketType:" + mSocketType,"d");
            setName("ConnectThread" + mSocketType);

            // Discovery slows a connection, so it is stopped before connect().
            mAdapter.cancelDiscovery();

            // No socket could be made (Bluetooth off, for one), which is a failed connection too.
            if (mmSocket == null)
            {
                connectionFailed();
                return;
            }

            try 
            {
                mmSocket.connect();
            }
            catch (IOException e)
            {
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    LogShow("unable to close() " + mSocketType +
                            " socket during connection failure","e");
                }
                // An attempt that stop() or a new connect() cancelled ends quietly.
                synchronized (BTConnectManager.this)
                {
                    if (mConnectThread == this)
                        connectionFailed();
                }
                return;
            }

            // Clears the field first so connected() doesn't cancel, and thereby close, the socket
            // this thread just opened.
            synchronized (BTConnectManager.this) 
            {
                mConnectThread = null;
            }

            connected(mmSocket, mmDevice, mSocketType);
        }

        /**
         * Closing the socket makes a blocked connect() throw IOException, which is how stop() and
         * connect() abort an attempt.
         */
        public void cancel() 
        {
            try 
            {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                LogShow("close() of connect " + mSocketType + " socket failed","e");
            }
        }
    }

    /**
     * Checks a 7-byte frame made of four header bytes, a length, a command and a parameter. Each
     * getter returns the field when it is in its allowed set, and Fail (-1) otherwise, so -1 never
     * matches a valid value.
     */
    private static class Packet {
    	
    	private int Length 		 = 0X00;
    	private int Command      = 0X00;
    	private int Parameter 	 = 0X00;
    	private int Fail		 = -1;
    	private int Success		 = 1;    	

    	/**
    	 * Holds the bytes as sign-extended ints, the way ConnectedThread stores them.
    	 */
    	private int[] packet = new int[7];
    	
       	public Packet(int[] temp)
    	{
    		for(int i = 0; i < 7; i++)
    			packet[i] = temp[i];
    	}
       	
       	public int getHeaderCheck()
       	{
       		// Compares against signed bytes. Wire byte 0xCD arrives from read() as 205, the
       		// reader's (byte) cast turns it into -51, and (byte) 0xCD is also -51, so the two
       		// match; 0x01 stays 1.
       		if (packet[0] != (byte) 0x01)
       			return Fail;
       		else if (packet[1] != (byte) 0xCD)
       			return Fail;
       		else if (packet[2] != (byte) 0xFF)
       			return Fail;
       		else if (packet[3] != (byte) 0xCD)
       			return Fail;
       		else
       			return Success;
       	}
       	    	
    	/**
    	 * Only 1 or 2 are accepted, and the reader acts on length 2 alone.
    	 */
    	public int getLength()
    	{
    		Length = packet[4];
    		if(Length == 1)
    			return Length;
    		else if(Length == 2)
    			return Length;
    		else
    			return Fail;    	
    	}
    	
    	/**
    	 * Accepted commands are 0x0F, 0x10, 0x11, 0x20 through 0x24 and 0x30; only 0x30 leads to
    	 * an action in the reader.
    	 */
    	public int getCommand()
    	{
    		Command = packet[5];
    		if(Command == 0x10)			// 10H
    			return Command;
    		else if(Command == 0x20)	    // 20H
    			return Command;
    		else if(Command == 0x21)		// 21H
    			return Command;
    		else if(Command == 0x30)     // 30H
    			return Command;
    		else if (Command == 0x11)	// 11H
    			return Command;
    		else if (Command == 0x22)	// 22H
    			return Command;
    		else if (Command == 0x23)	// 23H
    			return Command;
    		else if (Command == 0x24)	// 24H
    			return Command;
    		else if (Command == 0x0F)	// 0FH
    			return Command;
    		else
    			return Fail;
    	}
    	
    	/**
    	 * Accepts 0 to 7; under command 0x30 the reader acts on 1 (SMS) and 2 (email).
    	 */
    	public int getParameter()
    	{
    		Parameter = packet[6];
        	if(Parameter == 0x00)
        		return Parameter;
        	else if(Parameter == 0x01)
        		return Parameter;
        	else if(Parameter == 0x02)
        		return Parameter;
        	else if(Parameter == 0x03)
        		return Parameter;
        	else if (Parameter == 0x04)
        		return Parameter;
        	else if (Parameter == 0x05)
        		return Parameter;
        	else if (Parameter == 0x06)
        		return Parameter;
        	else if (Parameter == 0x07)
        		return Parameter;        	
        	else 
        		return Fail;
        }
    }


    /**
     * Last byte read, kept as a manager field and written only by the reader thread.
     */
    private byte input;

    /**
     * Owns the socket of an open link: run() reads frames until a read fails, and write() sends
     * bytes on the caller's thread.
     */
    private class ConnectedThread extends Thread 
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;


        public ConnectedThread(BluetoothSocket socket, String socketType) 
        {
            LogShow("create ConnectedThread: " + socketType,"d");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try 
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
            	LogShow("temp sockets not created","e"); 
           }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

            mHandler.sendEmptyMessage(BT_CONNECTED);

        }

        public void run()
        {
            LogShow("BEGIN mConnectedThread","i");

            // Reused for every frame; Packet copies it, so refilling it leaves an earlier Packet
            // unchanged.
            int temp[] = new int[7];

            while (true) 
            {
                try 
                {

                	
                	for(int i = 0; i < 7; i++)
                	{
                		temp[i] = 0;
                	}
                	
                	// Blocks until 7 bytes arrive; the reader doesn't search for the header, so
                	// bytes are taken in groups of 7 counted from the start of the link.
                	for(int i = 0; i < 7; i++)
                	{
                		input = (byte)mmInStream.read();                		
                		temp[i] = input;
                	}

                	Packet mPacket = new Packet(temp);

                	// Checks are independent; one frame can post up to four NO messages. Only a
                	// frame with a good header reaches the dispatch below.
                	if(mPacket.getHeaderCheck() == -1)
                		mHandler.sendEmptyMessage(NO);                	

                	if(mPacket.getLength() == -1){
                		mHandler.sendEmptyMessage(NO);  
                	}
                	
                	if(mPacket.getCommand() == -1)
                		mHandler.sendEmptyMessage(NO);  

                	if(mPacket.getParameter() == -1){
                		mHandler.sendEmptyMessage(NO);  
               		}

                	
            		// Example: bytes 01 CD FF CD 02 30 01 pass the header, length 2, command 0x30
            		// and parameter 1, which posts SMS and turns the screen on for 15 s; a last
            		// byte of 02 posts EMAIL instead.
            		if(mPacket.getHeaderCheck() == 1 && mPacket.getLength() == 2){
                		
            			if((mPacket.getCommand() == 0x30)){                			
                			if(mPacket.getParameter() == 0x01){                				
                				// An uptime of 1 ms has already passed, so the message is queued
                				// for immediate delivery.
                				mHandler.sendEmptyMessageAtTime(SMS, 1);
                				LogShow("SMS","i");                      
                	        	// The lock turns the screen on and releases itself after 15000 ms;
                	        	// ON_AFTER_RELEASE keeps the screen on a little longer after
                	        	// release.
                	        	mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "RALSATRO JACK");
                	        	mWakeLock.acquire(15000);
                			}  
                			else if(mPacket.getParameter() == 2){
								mHandler.sendEmptyMessageAtTime(EMAIL, 1);
								LogShow("EMAIL","i");

                	        	mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "RALSATRO JACK");
                	        	mWakeLock.acquire(15000);
                    		}
                		}
                		
                	}

                	
                  } catch (IOException e) {
                    LogShow("disconnected","e");
                    // Any read error ends the loop. For the current reader, connectionLost()
                    // cancels this thread and posts FAIL; one that stop() or a new link closed
                    // ends quietly.
                    synchronized (BTConnectManager.this)
                    {
                        if (mConnectedThread == this)
                            connectionLost();
                    }

        			break;
                }
            }
        }

        /**
         * Wakes the screen for 30 s on each write, then writes. A failed write is only logged and
         * doesn't end the link; only a failed read in run() does that.
         */
        public void write(byte[] buffer) 
        {
            try 
            {
            	        	
            	mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "RALSATRO JACK");
            	mWakeLock.acquire(30000);
            	
                mmOutStream.write(buffer);
            }
            catch (IOException e) 
            {
                LogShow("Exception during write","e");                
            }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, which ends the loop.
         */
        public void cancel() 
        {
            try 
            {
                mmSocket.close();
            } 
            catch (IOException e) 
            {
                LogShow("close() of connect socket failed","e");
            }
        }
    }

    /**
     * Routes to the android.util.Log level named by Type ("i", "e", "d", "v" or "w"); any other
     * Type logs nothing. Each entry gets a trailing newline.
     */
    public void LogShow(String log, String Type)
    { 	
    	String TAG = "BTConnectManager";
    	
        	if(Type.equals("i")) {
        		Log.i(TAG, log + "\n");
        	} else if(Type.equals("e")) {
        		Log.e(TAG, log + "\n");
        	} else if(Type.equals("d")) {
        		Log.d(TAG, log + "\n");
        	} else if(Type.equals("v")) {
        		Log.v(TAG, log + "\n");
        	} else if(Type.equals("w")) {
        		Log.w(TAG, log + "\n");
        	}
    }

	/**
	 * Returns the lock made by the latest SMS or email frame or write, or null before the first
	 * one.
	 */
	public PowerManager.WakeLock getWakeLock() {
		return mWakeLock;
	}

	public PowerManager getPowerManager() {
		return mPowerManager;
	}
    
    
}
