/*
 * Android bound service that keeps one TLS socket to a tracking server, queues JSON requests from
 * callers, and frames, decodes and dispatches the server's replies. SendAuthorization stores the
 * encoded login, puts it at the head of the queue and posts checkAuth on the handler, which starts
 * the connection thread unless one is already running. That thread loads the bundled BKS trust
 * store, connects to the host and port saved in default preferences, starts a writer thread that
 * drains mSendQueue, and reads length-prefixed packets while mKeepAlive holds. Each packet goes to
 * DataHandle, which updates the authorization state, Globals and listeners; a one-time redirect
 * rewrites the saved address and schedules reAuth. KeepAlive(true) must come before the connection
 * starts, since the read loop only runs while mKeepAlive is true.
 */
package com.lanlevik.easytrackme;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSLService extends Service {
	
	/**
	 * Created when the service is constructed, which Android does on the main thread, so every
	 * runnable posted here runs there rather than on the socket threads.
	 */
	private Handler handler = new Handler(); 
	private DataInputStream mIn;
	private PrintWriter mOut;

	/**
	 * Set true by checkAuth or reAuth before a connection thread starts and false in that thread's
	 * finally block, so at most one connection thread is started through them.
	 */
	private boolean mRun = false;
	/**
	 * Condition of the read loop; set by KeepAlive and cleared by stopAlive 30 seconds after
	 * KeepAlive(false).
	 */
	private boolean mKeepAlive = false;
	/**
	 * Set only from the result field of a get_authorization reply.
	 */
	private boolean mAuthorizationPass = false;
	/**
	 * Unbounded queue of encoded strings for the writer thread; emptied by SendAuthorization and
	 * when the writer thread ends.
	 */
	private final BlockingQueue<String> mSendQueue = new LinkedBlockingQueue<String>();
	private Thread mWriteThread = null;
	private Thread mSslThread = null;
	private final IBinder myBinder = new LocalBinder(); 
	private SSLSocket socket = null;
	private String uuid = null;
	/**
	 * Last encoded login, kept so reAuth can send it again on the new connection.
	 */
	private String authstr = null;
	
	private SSLService.OnMessageReceived mMessageListener = null;
	private SSLService.OnAuthMessageReceived mAuthMessageListener = null;
	private SSLService.OnConnectMessageReceived mConnectMessageListener = null;
	/**
	 * Set when DataHandle asks for a redirect; stops the connection thread from reporting failure
	 * and is cleared by reAuth.
	 */
	private boolean mRedirect = false;
	// Interface for receiving events from SSLService class  
	public interface OnMessageReceived{
		  public void messageReceived(JSONObject message);
	}  
	public interface OnAuthMessageReceived{
		  public void authMessageReceived(int authorization, boolean expired);
	} 
	public interface OnConnectMessageReceived{
		  public void connectMessageReceived();
	}
	

	/**
	 * True only while a connection thread is running and the last login reply succeeded.
	 */
	public boolean isRun() 
	{
		return mRun && mAuthorizationPass;
	}
	public void setOnMessageReceived(SSLService.OnMessageReceived listener) 
	{
			mMessageListener = listener;
	}
	public void setOnAuthMessageReceived(SSLService.OnAuthMessageReceived listener) 
	{
			mAuthMessageListener = listener;
	}
	public void setOnConnectMessageReceived(SSLService.OnConnectMessageReceived listener) {
		mConnectMessageListener = listener;
	}
	/**
	 * Reads a separate private preferences file; returns -1 when no id is stored or reading
	 * throws.
	 */
	private int loadLastMemberIDFromCache()
	{
		int member_id = -1;
		//load member_id
		try {
			SharedPreferences getPref = getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID",MODE_PRIVATE);
			member_id = getPref.getInt("member_id",-1); 
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
		
		return member_id;
	}
	/**
	 * The nested request is stored under data as a JSON string, not an object. If Encode returns
	 * an empty string nothing is queued and no connection starts. When a connection is already
	 * running, checkAuth does nothing and the login goes out on the existing socket.
	 */
	public void SendAuthorization(String user_id, String password, String register_id, byte language)
	{
		   JSONObject jdata = new JSONObject();
		   try {
				jdata.put("source", "app");
				jdata.put("uuid", uuid);
				
				JSONObject jchild = new JSONObject();
				jchild.put("target", "get_authorization");
				jchild.put("user_id", user_id);
				jchild.put("password", password);
		        jchild.put("os_type", 0);
		        jchild.put("language", language);
		        
				jdata.put("data",jchild.toString());	
				String data = DataParser.Encode(jdata);
				if(data.length()> 0) {
					authstr = data;
					// Clearing first makes the login the first message the writer sends on a new
					// connection.
					mSendQueue.clear();
					mSendQueue.add(authstr);
					handler.post(checkAuth); //post message
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
    /**
     * Adds source and uuid to the caller's own object, then only queues it; it waits until a
     * writer thread takes it, unless SendAuthorization or an ending writer clears the queue first.
     */
    public void SendMessage(JSONObject message) 
    {
		try {
			message.put("source", "app");
			message.put("uuid", uuid);
			String mstr = DataParser.Encode(message);
			if(mstr.length()> 0)
				mSendQueue.add(mstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Heartbeat request with target keep_alive, carrying the device id in the envelope.
	 */
	public void SendUUId() 
	{
	   JSONObject message = new JSONObject();
	   try {
		   		message.put("source", "app");
				message.put("uuid", uuid);
				JSONObject jchild = new JSONObject();
				jchild.put("target", "keep_alive");
				message.put("data",jchild.toString());	
				String jstr = DataParser.Encode(message);
				if(jstr.length()> 0) {
					 mSendQueue.add(jstr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Reposts itself every 30000 ms whether or not it sends, so it only stops through
	 * removeCallbacks in KeepAlive or onDestroy.
	 */
	private Runnable checkAlive = new Runnable(){  
        @Override  
        public void run() {  
        	Log.i("Service", "checkAlive ");
        	if(mAuthorizationPass && mRun)
        		SendUUId();
            handler.postDelayed(this, 30000);   
        }  
    };
    /**
     * Clearing the flag ends the read loop at its next check, after the read in progress returns.
     */
    private Runnable stopAlive = new Runnable(){  
        @Override  
        public void run() {  
        	mKeepAlive = false;
        }  
    };
    /**
     * Both tasks are removed first so repeated calls never stack two heartbeat loops; a true call
     * within the 30 second grace period cancels the pending stop.
     */
    public void KeepAlive(boolean isAlive) 
    {
    	handler.removeCallbacks(checkAlive);//stop old task
        handler.removeCallbacks(stopAlive);//stop old task
        if (isAlive)
        {
            mKeepAlive = true;
            handler.post(checkAlive);//start task, auto refresh every 30 seconds
        }    	
        else
        	handler.postDelayed(stopAlive, 30000);
    }
    /**
     * The login is already in the queue, so this only needs to start the connection thread.
     */
    private Runnable checkAuth = new Runnable(){  
        @Override  
        public void run() {  
        	Log.i("Service", "checkAuth");
        	if(!mRun) {
				mRun = true;
				Log.i("Socket", "execute");
				mSslThread = new Thread(sslConnectionTask);
				mSslThread.start();	
			}     
        }  
    };
    /**
     * Unlike checkAuth it queues authstr again, because the previous writer thread cleared the
     * queue when it ended. If a connection thread is still running it does nothing.
     */
    private Runnable reAuth = new Runnable(){  
        @Override  
        public void run() {  
        	Log.i("Service", "reAuth");
        	mRedirect = false;
        	if(!mRun) {
				mRun = true;
				Log.i("Socket", "execute");
				mSendQueue.add(authstr);
				mSslThread = new Thread(sslConnectionTask);
				mSslThread.start();	
			}     
        }  
    };
	/**
	 * Runs on its own thread; its outer finally always runs last, reporting failure unless
	 * redirecting, stopping the writer and clearing mRun.
	 */
	private Runnable sslConnectionTask = new Runnable() 
	{
	       
	        public void run() 
	        {
	        	try 
		        {
					//Trust Store key file
					KeyStore trusted = KeyStore.getInstance("BKS");
					InputStream mykeystore = getResources().openRawResource(R.raw.sslsocket2);
			        trusted.load(mykeystore,"KEYSTORE_PASSWORD".toCharArray());
			     
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			        tmf.init(trusted); 
			     
					SSLContext ctx = SSLContext.getInstance("TLS");
			        // No key managers, so no client certificate is offered; only certificates
			        // chained to the bundled trust store are accepted.
			        ctx.init(null, tmf.getTrustManagers(), null);  //trust the certificates in the bundled key file
			        
			        SSLSocketFactory sslFact = ctx.getSocketFactory();
			        
			        SharedPreferences startPref = PreferenceManager.getDefaultSharedPreferences(SSLService.this);
			        // These values may have been replaced by a redirect in DataHandle.
			        String url = startPref.getString("myurl", "tracking-server.example");
			    	int port = startPref.getInt("myport", 14005);
			        socket = (SSLSocket)sslFact.createSocket(url, port);
			        try {
			        	// The server's certificate must name the host connected to.
			        	if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(url, socket.getSession()))
			        		throw new SSLPeerUnverifiedException(url);
				        if(socket.isConnected())
				        {
				        	// Called on this connection thread, not the main thread.
				        	if(mConnectMessageListener != null)
				        		mConnectMessageListener.connectMessageReceived();
				        	// offset counts bytes held in data, packet_length the bytes still
				        	// missing from the current packet, find_packet_size whether its header
				        	// is parsed, leftover whether data already holds bytes of the next
				        	// packet.
				        	int offset = 0, packet_length = 0;
				        	boolean find_packet_size = false, leftover = false;
				        	byte[] data = new byte[16384];
							// Collects one packet across several reads; reset after each packet is
							// handled.
							ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024*1024);
							mOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
							mIn = new DataInputStream(socket.getInputStream());
				            // Started only after mOut is assigned, because the writer writes
				            // through it.
				            mWriteThread = new Thread(sslWriteTask);
				    		mWriteThread.start();
				            while (mKeepAlive) 
				            {
				            	// The read appends after any bytes kept from the previous pass, so
				            	// a header split across reads is parsed once enough bytes have
				            	// arrived. Bytes left after a packet are framed before the next read.
				            	int ret = leftover ? 0 : mIn.read(data, offset, data.length - offset);
				            	// When leftover is set ret is 0, so offset is unchanged; otherwise
				            	// 0 or -1 from the read, such as end of stream, ends the loop.
				            	if(ret > 0 || leftover)
				            	{
				            		leftover = false;
				            		offset = offset + ret;
				            		if(!find_packet_size)
				            		{
				            			packet_length = DataParser.ParserPacketLength(data, offset);
				            			// A negative length ends the connection; 0 loops to read
				            			// more, keeping the bytes already in data.
				            			if(packet_length < 0) break;
				            			if(packet_length == 0) continue;
				            			//total packet size is the parsed length plus 11 bytes
				            			packet_length += 11;
				            			find_packet_size = true;
				            		}
				            		//packet not complete yet, keep what was read and wait for more
				            		if(packet_length > offset)
				            		{
				            			buffer.write(data, 0, offset);
				            			packet_length = packet_length - offset;
				            			offset = 0;
				            		}
				            		else
				            		{
				            			// Example: 71 missing and offset 100 writes 71 bytes,
				            			// moves the other 29 to the front and sets leftover, so
				            			// the next pass frames them without reading.
				            			offset = offset - packet_length;
				            			buffer.write(data, 0, packet_length);
				            			if(offset > 0)
				            				System.arraycopy(data, packet_length, data, 0, offset);
				            			leftover = offset > 0;
				            			packet_length = 0;
				            			find_packet_size = false;
				            			buffer.flush();
				            			// False only for a redirect; breaking closes the socket,
				            			// and mRedirect keeps the failure callback from firing.
				            			if(!DataHandle(buffer.toByteArray()))
				            			{
				            				mRedirect = true;
				            				handler.postDelayed(reAuth, 1200);  
				            				break;
				            			}		            			
				            			buffer.reset();
				            		} 
				            	}
				            	else 
				            	{
				            		Log.i("read", String.valueOf(ret));
				            		break;
				            	}
				            }       	
				        }
			        } catch( Exception e ) {
			        	Log.e("SSL", "S: Error", e);
					} finally {
						// Closing the socket does not stop the writer, which waits on the queue
						// until interrupted below.
						socket.close();
						mykeystore.close();
					}
		        }
			    catch( Exception e ) {
				    Log.e("SSL", "C: Error", e);
				} 
		        finally {
		        	// Any end without a redirect reports -1, including a stream that closes after
		        	// a successful login.
		        	if(!mRedirect)
	            	{
						if(mAuthMessageListener != null) {
							mAuthMessageListener.authMessageReceived(-1, false);
							Log.i("auth", "fail");
						}
	            	}
		        	Log.i("執行緒", "結束");
		        	if(mWriteThread != null) {
			        	// Interrupting ends the writer's blocking take, and its finally clears the
			        	// queue.
			        	mWriteThread.interrupt();
					}                		                           		
	            	// Cleared last so a new checkAuth or reAuth can start a fresh thread.
	            	mRun = false;           
	            }
	        }
	    };
    /**
     * Writes each queued string as-is with no separator added. PrintWriter does not throw on write
     * errors, so the loop ends only through an exception such as the interrupt from take.
     */
    private Runnable sslWriteTask = new Runnable() 
    {
        public void run() 
        {
        	try 
            {
	        	String msg = null;
	        	Log.i("執行緒", "write");
	        	while(true)
	        	{
	        		msg = mSendQueue.take();
	        		mOut.write(msg);
	        		mOut.flush();
	        	}
		    } 
            catch (Exception e) 
            {
			}
        	finally
        	{
        		mSendQueue.clear();
        	}
        }
    };
    
    /**
     * Returns false only to request a redirect; decode failures, ignored messages and exceptions
     * all return true. Replies with a uuid that differs from this device's are dropped, not passed
     * to the listener.
     */
    private boolean DataHandle(byte[] message)
    {
		try 
		{
			JSONObject json = DataParser.Decode(message);
			if(json != null)
			{
				if(!json.has("uuid") || uuid.equalsIgnoreCase(json.getString("uuid")))
				{
					if( json.has("data") && (json.getString("data") != null))
					{
						// data holds JSON text, so it is parsed a second time.
						JSONObject jchild  = new JSONObject(json.getString("data")); 
						if(jchild.has("target") && jchild.getString("target").equalsIgnoreCase("get_authorization"))
						{
							// go to redirect
							mAuthorizationPass = jchild.getBoolean("result");
		    				// A failed login with a url and port is followed once: while the
		    				// "redirect" preference is still true, the saved address is replaced
		    				// and false makes the caller reconnect. Later ones are failed logins.
		    				if(! mAuthorizationPass && jchild.has("url") && jchild.has("port"))
		    				{
		    					
		    					SharedPreferences startPref = PreferenceManager.getDefaultSharedPreferences(this);
		    					boolean redirect = startPref.getBoolean("redirect", true);
		    					if(redirect)
		    					{
			    					SharedPreferences.Editor startPrefEditor = startPref.edit();
			    					startPrefEditor.putString("myurl", jchild.getString("url"));
			    					startPrefEditor.putInt("myport", jchild.getInt("port"));
			    					//limit one time just for redirect
			    					startPrefEditor.putBoolean("redirect", false);
			    					// commit writes synchronously, so the reconnect reads the new
			    					// address.
			    					startPrefEditor.commit();
			    					return false;
		    					}
		    				}
							if(mAuthMessageListener != null) {
								// Code 1 or 0; expired reports whether the key is present, not its
								// value.
								mAuthMessageListener.authMessageReceived(mAuthorizationPass ? 1 : 0, jchild.has("expired"));
							}					
							if (mAuthorizationPass && jchild.has("badge"))
							{
			    				// Relies on the application object being a Globals.
			    				Globals g = (Globals) getApplicationContext();
			    				g.badge = jchild.getInt("badge");
							}
						}
						//always refresh when received message
	    				if(jchild.has("groups"))
	    				{
	    					// Any reply that carries groups refreshes them, not only login
	    					// replies.
	    					RefreshGroups(jchild.getJSONArray("groups"));
	    				}
					}			
					if(mMessageListener != null) {
						Log.i("SSL", json.toString());
						// Receives the whole envelope, on the connection thread.
						mMessageListener.messageReceived(json);
					}						
				}
			}	
		}
		catch (Exception e) 
		{
			Log.e("DataHandle", "S: Error", e);
		}
		return true;
    }
    
    /**
     * Stores the whole array in Globals, then searches for the member id cached by
     * loadLastMemberIDFromCache. The break only leaves the member loop, so if several groups hold
     * that member the last one wins; with no match both current fields are cleared. A member
     * without member_id throws and ends the search, leaving the current selection as already set.
     */
    private void RefreshGroups(JSONArray jGroups)
    {
    	try
    	{
	    	boolean findmember = false;
	    	int member_id = loadLastMemberIDFromCache();
	        Globals g = (Globals) getApplicationContext();
	        g.GroupMemberJson = jGroups;
	        if (jGroups != null && jGroups.length() > 0)
	    	{
	    		for(int i =0; i< jGroups.length(); i++)
	        	{
	        		JSONObject jGroup = jGroups.getJSONObject(i);
	        		if(jGroup.has("members"))
	        		{
	        			JSONArray jMembers = jGroup.getJSONArray("members");
	        			if(jMembers != null && jMembers.length() > 0)
	        			{
	        				for(int j =0; j< jMembers.length(); j++)
	        	        	{
	        	        		JSONObject jMember = jMembers.getJSONObject(j);
	        	        		if(member_id == jMember.getInt("member_id"))
	        	        		{
	        	        			g.currentGroupJson = jGroup;
	        		        		g.currentMemberJson = jMember;
	        		        		findmember = true;
	        	        			break;
	        	        		}
	        	        	}
	        			}
	        		}
	        		
	        	}    		
	    	}
	        if(!findmember)
	        {
	    		g.currentGroupJson = null;
	    		g.currentMemberJson = null;
	        }
    	} catch( Exception e ) {
	    	Log.e("RefreshGroups", "S: Error", e);
		}
    }

    @Override
	public IBinder onBind(Intent intent) {
    	// every time "bindService" is activated, the system will call onBind()
        // and by returning the Binder object, client can communicate with service. 
		Log.i("Service", "onBind ");
		// Every client gets the same binder, which hands back this instance.
		return myBinder;
	}
    
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
    	Log.i("Service", "onUnbind ");
    	// Lets the connection end 30 seconds after the last client leaves; returning true asks
    	// Android to call onRebind for later clients.
    	KeepAlive(false);
        return true;
    }
	
	 @Override
	    public void onCreate() {
	        // The service is being created
	    	super.onCreate();
	    	// The device's ANDROID_ID is sent as uuid in every message and used to filter replies.
	    	uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    	Log.i("服務", "建立");
	    }
	 
	    @Override
	    public void onDestroy() {
	        // The service is no longer used and is being destroyed.
	    	super.onDestroy();
	    	if(mAuthMessageListener != null) {
				mAuthMessageListener.authMessageReceived(-1, false);	
			} 
	    	if(mSslThread != null) {
				mSslThread.interrupt();
			} 
	    	// An interrupt does not end a blocked read; closing the socket does.
	    	if(socket != null) {
	    		try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	if(mWriteThread != null) {
				mWriteThread.interrupt();
			} 
	    	mRun = false;  
			Log.i("ssl service", "destroy");
			handler.removeCallbacks(checkAlive);
	    }

	 
	 /**
	  * The default result; a connection starts only through SendAuthorization, not through
	  * starting the service.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("ssl service", "run");
	    return super.onStartCommand(intent, flags, startId);
	 }
	 
	 /**
	  * Returns the service instance itself, so clients must run in the same process.
	  */
	 public class LocalBinder extends Binder {
	        public SSLService getService() {
	            System.out.println("I am in Localbinder ");
	            System.out.println(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	            return SSLService.this;
	        }
	  }
}
