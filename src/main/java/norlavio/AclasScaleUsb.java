/*
 * Drives a USB serial weighing scale: it finds a matching USB serial adapter, asks for permission,
 * opens and configures the UART, then runs a background thread that reads the scale id, performs a
 * two-step handshake and turns framed weight records into listener callbacks. The constructor
 * scans devices and registers the broadcast receiver, openScale selects a device by index and
 * starts the thread, and if permission was missing openScale has to be called again after the
 * grant. closeScale stops the thread before closing the device and resets the flags the thread
 * reads. State is shared through public fields between the caller's thread, the broadcast receiver
 * and the read thread, notably opened, checkSent, waiting, readingId and retryCount. Outcomes
 * reach the caller as an RTNCODE plus a text through ScaleListener.
 */
package norlavio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import driver.ch34x.usb.UartDriver;

public class AclasScaleUsb
{
	/**
	 * Codes handed to ScaleListener; several info texts begin with deviceIndex and a comma, so a
	 * caller with more than one scale can tell them apart.
	 */
	public enum RTNCODE 
	{
		RTNCODE_OPENSUCCESS,
		RTNCODE_INITSCALESUCCESS,
		RTNCODE_GETDATESUCCESS,
		RTNCODE_GETDATEERROR,
		ERRCODE_USBNOSUPPORT,
		ERRCODE_OPENFAIL,
		ERRCODE_INITFAIL,
		ERRCODE_NOPERMISSION,
        ERRCODE_NEEDUPDATE,
        RTNCODE_DEVICENUM,
        RTNCODE_USBUNMOUNT,
        RTNCODE_GRANTPERMISSION,
        RTNCODE_GETID
	};

	/**
	 * OnReturnInfo carries status and errors, and OnRcvWeight carries each decoded weight frame
	 * with the index of the device it came from; calls arrive on the read thread, the receiver's
	 * thread or the caller's thread, depending on the source.
	 */
	public interface ScaleListener {
		void OnReturnInfo(RTNCODE retcode, String info);
		void OnRcvWeight(RTNCODE errcode, float weight, boolean stable, String strRaw, int index);
	}

	public ScaleListener listener = null;
	public UartDriver uart = null;
	public Context context = null;
	public boolean opened = false;
	/**
	 * -1 means uartInit has not yet succeeded for the current open, and 0 means it has, so
	 * openUart can skip straight to configuration.
	 */
	public int initState = -1;
	public ReadThread readThread = null;
	public UsbManager usbManager = null;
	public PendingIntent permissionIntent;
	public boolean receiverRegistered = false;

	public final byte[] statusRequestCmd    = new byte[] {(byte)0xFE};
	public final byte[] statusAckCmd        = new byte[] {(byte)0xFD};
	public final byte[] aclasSignature      = new byte[] {0x41, 0x43, 0x4C, 0x41, 0x53};
	public final byte[] checkPattern        = new byte[] {
		0x03, 0x05, 0x01, 0x04,
		0x0C, 0x04, 0x03, 0x04,
		0x01, 0x04};
    /**
     * Set once the handshake is confirmed; from then on no handshake bytes are written and
     * retryCount stops counting down.
     */
    public boolean waiting = false;
    /**
     * Counts down on each non-handshake read while waiting is false; weight frames are forwarded
     * only while it is above 25.
     */
    public int retryCount = 50;
    public final byte[] readIdCmd           = new byte[] {
        ((byte)0xAB) , 0x00, 0x00, 0x00, 0x00, (byte)0x91,
        0x1B, 0x00, 0x00, 0x00, 0x00, 0x00, 0x57};
    public boolean readingId = false;
    public boolean checkSent = false;
    public int idRetry = 0;
    public String scaleId = "";
    /**
     * Position of the opened device among the matching adapters, as passed to openScale; echoed in
     * listener messages.
     */
    public int deviceIndex = -1;
    /**
     * The UsbDevice id of the opened adapter, used by the receiver to ignore broadcasts for other
     * devices.
     */
    public int deviceId = -1;

    /**
     * One instance per thread is reused for every frame, so a failed parse leaves the previous
     * weight in place.
     */
    public class WeightState
    {
        public float weight;
        public boolean stable;
        public WeightState()
        {
            weight = 0f;
            stable = false;
        }
    };

	public class ReadThread extends Thread
	{
		/**
		 * Limits the "read nothing" log to the first 100 empty reads.
		 */
		public int idleCountdown = 100;
	    public boolean running = false;
	    public byte[] buffer = new byte[4096];
	    /**
	     * -1 until the id exchange ends, 0 while the first handshake block is pending, 1 for the
	     * second, 2 once both are confirmed.
	     */
	    public int step = -1;
	    public boolean sentStep1 = false;
	    public boolean sentStep2 = false;
	    public Boolean weightOk = false;
	    public WeightState weightResult = new WeightState();
	    /**
	     * 5 ms while reading the id, raised to 70 ms once the id exchange ends by success or by
	     * giving up.
	     */
	    public int sleepMs = 5;

	    /**
	     * running must be true before the thread body runs, otherwise the loop would exit at once;
	     * stopReadThread clears it to end the loop.
	     */
	    @Override
	    public synchronized void start()
	    {
	        running = true;
	        super.start();
	    }

	    /**
	     * Each pass writes at most one pending command, reads once, and routes the data to the id
	     * parser, the handshake matcher or the weight parser according to readingId and step.
	     * Branches that end in continue skip the sleep, so the next read follows at once.
	     */
	    @Override
	    public void run()
	    {
	        while (running) {
	            // opened is cleared by closeScale or a failed setConfig; leaving here keeps the
	            // thread from touching a closed device.
	            if (opened==false) {
	                Log.e("AclasScalerSDK", "isOpen:" + opened);
	                break;
	            }

	            // The scale id is requested first, then the two-step handshake is sent
	            if(checkSent==false){
	                sendReadIdCmd();
	                checkSent=true;
	            } else {
		            if (!waiting) {
		                // The sentStep flags make each block go out once; the retry logic below
		                // clears them to force a resend.
		                if (step == 0 && sentStep1 == false) {
		                    uart.writeData(aclasSignature, 5);
		                    sentStep1 = true;
		                    Log.d("AclasScalerSDK", "Send checkflag step one");
		                } else if (step == 1 && sentStep2 == false) {
		                    uart.writeData(checkPattern, 10);
		                    sentStep2 = true;
		                    Log.d("AclasScalerSDK", "Send checkflag step two");
		                }
		            }
				}
	            int iLen = uart.readData(buffer, 4096);
	            if (iLen >0) {
	                boolean bFlag = false;
	                if (step == 0) {
	                    // A match needs only the first four bytes of the sent block to come back
	                    // anywhere in the read.
	                    bFlag = checkAclas(buffer, iLen, aclasSignature);
	                    if (bFlag) {
	                        step = 1;
	                        continue;
	                    }
	                } else if (step == 1) {
	                    bFlag = checkAclas(buffer, iLen, checkPattern);
	                    if (bFlag) {
	                        // waiting true freezes the retry countdown and retryCount is reset to
	                        // 50 so weights above the 25 threshold flow again.
	                        step = 2;
                            waiting = true;
                            retryCount = 50;
	                        if (listener != null) {
	                            listener.OnReturnInfo(RTNCODE.RTNCODE_INITSCALESUCCESS, "Init Scaler successfully!");
	                        }
	                        Log.d("AclasScalerSDK", "check Aclas successfully");
	                        continue;
	                    }
	                }

                    boolean bRetReadId = false;
	                if(readingId){
	                    // Matched against bytes 5 and 6 of the reply, the same two bytes that sit
	                    // at positions 5 and 6 of readIdCmd.
	                    byte[] cmd = new byte[]{((byte)0x91), 0x1B};
	                    String strIdTmp = extractId(buffer, iLen, cmd);
	                    if(strIdTmp.length()>0){
	                        bRetReadId=true;
	                    }
	                
                        if(bRetReadId){
                            // Moving to step 0 starts the handshake on the next pass.
                            step=0;
                            sleepMs=70;
                            scaleId = strIdTmp;
                            readingId=false;
                            Log.d("AclasScalerSDK", "read id:"+scaleId);
                            if(listener!=null){
                                listener.OnReturnInfo(RTNCODE.RTNCODE_GETID, String.valueOf(deviceIndex)+","+scaleId);
                            }
                        } else {
	                        ++idRetry;
                            // About 51 data reads without an id give up with the id "Unknown", and
                            // the handshake still starts.
                            if(idRetry>50){
                                step=0;
                                readingId=false;
                                sleepMs=70;
                                Log.e("AclasScalerSDK", "read id failed");
                                scaleId = "Unknown";
                                if(listener!=null){
                                    listener.OnReturnInfo(RTNCODE.RTNCODE_GETID, String.valueOf(deviceIndex)+","+scaleId);
                                }
                                
                            }
                        }
                        continue;
	                } else {
                        byte[] weightByte = extractFrame(buffer, iLen);
                        if(weightByte!=null){
                            // While retryCount is 25 or below, frames are still parsed for the
                            // countdown but not reported.
                            if (listener != null && retryCount>25) {
                                weightOk = parseWeight(weightByte, weightResult);
                                listener.OnRcvWeight(
                                    weightOk ? RTNCODE.RTNCODE_GETDATESUCCESS : RTNCODE.RTNCODE_GETDATEERROR,
                                    weightResult.weight,
                                    weightResult.stable,
                                    new String(weightByte),
                                    deviceIndex);
                            }                                    
                        }
                        if(waiting==false){
                            // Post-decrement: starting from 50 the test is first true on the 52nd
                            // unanswered read, when retryCount was -1.
                            if (retryCount-- < 0) {
                                if (step == 0) {
                                    // Clearing the flag for the current step makes the next pass
                                    // resend that handshake block.
                                    sentStep1 = false;
                                } else if (step == 1) {
                                    sentStep2 = false;
                                }
                                if (listener != null) {
                                    listener.OnReturnInfo(RTNCODE.ERRCODE_NEEDUPDATE, "Scaler need Update");
                                    // The counter is reset only inside the listener check, so
                                    // without a listener it keeps falling and this branch fires on
                                    // every read.
                                    retryCount = 50;
                                    Log.e("AclasScalerSDK", "Need to update firmware");
                                }
                            }
                        }
                    }

	                try {
	                    Thread.sleep(sleepMs);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            } else {
	                if (idleCountdown-- > 0){
                        Log.d("AclasScalerSDK", "read nothing");
                    }
	            }
	        }
	    }
	}

	public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		// Runs on the thread the context delivers broadcasts on; the permission branch only
		// reports the result, so opening after a grant needs a new openScale call.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
				return;
			} else if ("cn.wch.wchusbdriver.USB_PERMISSION".equals(action)) {
				UsbDevice device = intent.getParcelableExtra("device");
				// deviceId is -1 until openScale has picked a device, so grants for other devices
				// are reported nowhere.
				if (device.getDeviceId() == deviceId){
					if (intent.getBooleanExtra("permission", false)) {
						Log.d("AclasScalerSDK", "index:"+deviceIndex+" has granted permission");
                		if(listener != null){
							listener.OnReturnInfo(RTNCODE.RTNCODE_GRANTPERMISSION, String.valueOf(deviceIndex)+",has granted permission");
						}
						return;	
					}
					
                	if(listener != null){
						listener.OnReturnInfo(RTNCODE.ERRCODE_NOPERMISSION, String.valueOf(deviceIndex)+",has no permission");
					}
				} 
				return;
			} else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                Log.d("AclasScalerSDK", "ACTION_USB_DEVICE_DETACHED");
                
				UsbDevice device = intent.getParcelableExtra("device");
				Log.d("AclasScalerSDK", "ACTION_USB_DEVICE_DETACHED1");
                String name = device.getDeviceName();
				Log.d("AclasScalerSDK", "ACTION_USB_DEVICE_DETACHED2");
				// Only the detach of the opened adapter closes the scale; closeScale also
				// unregisters this receiver, so openScale must register it again.
				if(device.getDeviceId() == deviceId){
					Log.d("AclasScalerSDK", "ACTION_USB_DEVICE_DETACHED3");
                    closeScale();

                    if(listener != null){
                        listener.OnReturnInfo(RTNCODE.RTNCODE_USBUNMOUNT, String.valueOf(deviceIndex));
                    }   
                    
                }
                

                Log.e("AclasScalerSDK", name+" ACTION_USB_DEVICE_DETACHED");
                return;
			} else {
				Log.e("AclasScalerSDK", "......");
			}
        }
    };

	public AclasScaleUsb(Context cnt,ScaleListener l)
	{
		context = cnt;
		listener  = l;
		
		usbManager=(UsbManager)cnt.getSystemService(Context.USB_SERVICE);
		Log.d("AclasScalerSDK", "AclasScaleUsb 1");

		// The same action string is used for the permission request and the receiver filter, so
		// grants arrive here.
		uart=new UartDriver(usbManager,context,"cn.wch.wchusbdriver.USB_PERMISSION");

		// scanDevices may set uart to null when USB host is unsupported; openScale checks for
		// that.
		scanDevices();
		registerReceiver();
	}
	
	/**
	 * Guarded by receiverRegistered so repeated openScale calls do not register the receiver
	 * twice.
	 */
	public final void registerReceiver(){
		if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("cn.wch.wchusbdriver.USB_PERMISSION");
			filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
			context.registerReceiver(usbReceiver, filter);
			
            receiverRegistered = true;
        }
	}

	public final void unregisterReceiver(){
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
	}
    
    /**
     * Two stages keyed by initState: uartInit runs only while initState is -1, then the line is
     * configured and the read thread started.
     */
    public final void openUart(){
        if (initState == -1) {
            boolean bMark = uart.uartInit();
            if (!bMark) {
                if (listener != null)
                    listener.OnReturnInfo(RTNCODE.ERRCODE_INITFAIL, "Init USB error!");
                Log.e("AclasScalerSDK", "UartInit error:");
                uart.closeDevice();
            } else {
                initState = 0;
            }
        }

        if (initState == 0) {
            // Set before setConfig and before the thread starts, because run() exits as soon as it
            // sees opened false.
            opened = true;
            // Passes 9600 together with the bytes 8, 1, 0, 0 to the driver's setConfig.
            boolean bMark = uart.setConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
            if (bMark) {
                if (listener != null)
                    listener.OnReturnInfo(RTNCODE.RTNCODE_OPENSUCCESS, "Open Successfully!");
                if (readThread == null) {
                    readThread = new ReadThread();
                }readThread.start();
                Log.d("AclasScalerSDK", "start read thread");
            } else {
                if (listener != null)
                    listener.OnReturnInfo(RTNCODE.ERRCODE_INITFAIL, "Open failed,Set Uart Config error!");
                Log.e("AclasScalerSDK", "SetConfig failed");
                opened = false;
                uart.closeDevice();
            }
            
        }
    }
        
	/**
	 * Joining makes sure the loop has finished its last UART call before the caller closes the
	 * device; nulling the field lets the next open build a fresh thread with step reset to -1.
	 */
	public final void stopReadThread(){
		if (readThread != null) {
			readThread.running=false;
			try {
				readThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			readThread = null;
		}
	}
	
	// Finds the reply to cmd (header 0xAB) and returns its payload up to the first non-positive byte
	public final String extractId(byte[] readin, int iInLen, byte[] cmd){
        boolean bRet = false;
        byte[] dataOut;
        String strTemp = "";
        if (iInLen >= 13){
            for(int i=0; i<iInLen - 11; ++i){
                if(readin[i] == (byte)0xAB){
                    if(readin[i+5]==cmd[0] && readin[i+6]==cmd[1]){
                        int iLen = readin[i+10]*256 + readin[i+11];
                        Log.d("AclasScalerSDK", "getOpData data len:" + iLen);
                        if (iLen>0){
                            int iRealLen = 0;
                            if (iInLen >= i + 13 + iLen + 2){
                                for(int j=0; j<iLen; ++j){
                                    // Stops at the first zero byte and also at any byte of 0x80 or
                                    // above, which is negative as a Java byte.
                                    if(readin[i + 13 + j] > 0){
                                        iRealLen++;
                                    } else {
                                        break;
                                    }
                                }

                                if(iRealLen>0){
                                    dataOut = new byte[iRealLen + 1];
                                    System.arraycopy(readin,i + 13, dataOut,0, iRealLen);
                                    bRet = true;
                                    for(int k=0; k<iRealLen;++k){
                                        strTemp += (char)dataOut[k];
                                    }
                                    
                                    Log.d("AclasScalerSDK", "getOpData id len:" + iRealLen+" data:"+strTemp);
                                    break;
                                }
                            }
                        }                        
                    }                    
                }
            }            
        }

        return strTemp;
	}
	
	/**
	 * Searches data for the first four bytes of source only; the loop bound means a five-byte
	 * reply to a five-byte block must match at offset 0.
	 */
	public final boolean checkAclas(byte[] data, int lenData, byte[] source)
    {
        boolean bRet = false;
        int lenSrc = source.length;

        if (lenData >= lenSrc && lenSrc>3)
        {
            
            for (int i = 0; i < lenData - 4; i++)
            {
                if (data[i] == source[0])
                {
                    if (data[i + 1] == source[1] && data[i + 2] == source[2] && data[i + 3] == source[3] )
                    {
                        bRet = true;
                        break;
                    }
                }
            }
        }

        Log.d("AclasScalerSDK", "checkAclas read:"+lenData+" source:"+lenSrc+" ret:"+bRet);

        return bRet;
    }

	/**
	 * Expects a status byte 'S' (stable) or 'U' (unstable), a sign byte, then text whose digits
	 * and dots are kept and everything else dropped. Example: "S+ 01.250kg" keeps "01.250" and
	 * yields stable 1.25. Returns false for any other first byte or when no digit or dot follows.
	 */
	public final boolean parseWeight(byte[] data, WeightState weightSt){

        boolean bRet = true;

        if(data==null){
            return false;
		}

		int len = data.length;

		char[] buf = new char[len];

		for(int i=0; i<len; ++i){
			buf[i] = 0;
		}

		// The "Weight Error" record built by extractFrame starts with 'W' and so lands in the
		// false branch.
		if(data[0] == 'S'){
			weightSt.stable = true;
		} else if(data[0] == 'U'){
			weightSt.stable = false;
		} else {
            return false;
        }

		int j=0;
		for(int i=0; i<len - 2; ++i){
			if((data[i+2] >= '0' && data[i+2] <= '9') || data[i+2] == '.'){
				buf[j++] = (char)data[i+2];
			}			
		}

		if (j>0){
			float fFlag = 1.0f;
			if(data[1] == '-'){
				fFlag = -1.0f;
			}
			weightSt.weight = fFlag *Float.valueOf(String.valueOf(buf, 0, j));
		}else {
            return false;
        }

        return bRet;
	}

    // Extracts the weight record framed by 0x01 0x02 ... 0x03 0x04 and checks its BCC
    public final byte[] extractFrame(byte[] frame, int total){
        int foundF = 0;
        int soh_pos = 0;
        int etx_pos = 0;
        byte[] uploadwei = null;

		if(total>12){
			int limit = Math.min(total, frame.length) - 2;
			for(int i = 0; i< limit; ++i)
			{
				// A later start pair before any end pair replaces the earlier one, so the last
				// start wins.
				if(frame[i] == 1 && frame[i+1] == 2 && (frame[i+2] ==  'S' ||
				   frame[i+2] == 'U' ||
				   frame[i+2] == 'F')){
					soh_pos = i;
					foundF = 1;
				}
									 
				if(frame[i] == 0x03 && frame[i+1] == 0x04 && foundF == 1){
					etx_pos = i;
					foundF = 2;
					break;
				}
			}            
        } else {
            return null;
        }

        if(foundF == 2){
            byte bcc = frame[soh_pos + 2];

            // Example: start at 0 and end pair at 10 give weilen 7, so bytes 2..8 are copied and
            // byte 9 must equal their XOR.
            int weilen = etx_pos - soh_pos -3;
            if (weilen < 2) {
                return null;
            }

            uploadwei = new byte[weilen];

            for(int i = 0;i<weilen ;++i) {
                uploadwei[i] = frame[soh_pos + i + 2];
                if (i > 0) { bcc = (byte) (bcc ^ frame[soh_pos + i + 2]);}
            }
            if (bcc==frame[etx_pos-1]){
                // Any sign byte other than '-' becomes '+', so parseWeight sees only those two.
                if(uploadwei[1] == '-'){
                    uploadwei[1]='-';
                } else {
                    uploadwei[1]='+';
                }

                switch (uploadwei[0]) {
                    case 'S':
                        uploadwei[0]='S';
                        break;
                    case 'U':
                        uploadwei[0]='U';
                        break;
                    // A record whose status byte is 'F' is replaced by the fixed text, which
                    // parseWeight rejects and the thread reports as RTNCODE_GETDATEERROR.
                    case 'F':
                        byte[] err = new byte[] {
                            'W', 'e', 'i', 'g', 'h', 't', ' ','E', 'r', 'r', 'o', 'r'
                        };
                        uploadwei = err;
                        break;
                    }                       
            } else {
                return null;
            }
        } else {
            return null;
        }
        
        return uploadwei;
    }
	
	/**
	 * Reports the number of adapters the driver lists through RTNCODE_DEVICENUM; when USB host is
	 * unsupported it reports that instead and drops uart.
	 */
	public void scanDevices() {		
		if (!uart.usbFeatureSupported()) {
			if(listener != null)
				listener.OnReturnInfo(RTNCODE.ERRCODE_USBNOSUPPORT, "Device not support USB host");		
			uart = null;
			return;
		}

		int iCnt = uart.scanUsbList();
		if(listener != null){
            Log.d("AclasScalerSDK", "listener RTNCODE_DEVICENUM");
            listener.OnReturnInfo(RTNCODE.RTNCODE_DEVICENUM, String.valueOf(iCnt));            
        }
        else {
            Log.d("AclasScalerSDK", "listener null");
        }

		Log.d("AclasScalerSDK", "ScanUsbList:"+iCnt);
    }

	public void openScale(int iIndex) {
        registerReceiver();
		// Resetting initState makes openUart run uartInit again on every open.
		initState = -1;
		deviceIndex = iIndex;
		
        // Does nothing while a device is open; closeScale must come first to switch devices.
        if (!opened && uart != null)
        {
            HashMap<String, UsbDevice> usbmap = usbManager.getDeviceList();
            UsbDevice device = null;
            Iterator<UsbDevice> deviter=usbmap.values().iterator();
            int iTmp = -1;
            while(deviter.hasNext()){
                device = deviter.next();
                Log.d("AclasScalerSDK",device.getDeviceName()+" "+String.format("%04X:%04X", device.getVendorId(), device.getProductId()));
                // Only adapters with this vendor id and one of the two product ids count, and iTmp
                // numbers them in the map's iteration order, so iIndex picks the nth matching
                // device.
                if (device.getVendorId() == 0x1A86  &&  device.getProductId() == 0x7523
                     ||  device.getVendorId() == 0x1A86  &&  device.getProductId() == 0x5523) {
                     ++iTmp;
                     Log.d("AclasScalerSDK" ,"AclasOpen iIndex:"+iIndex+" iTmp:"+iTmp);
                     if(uart == null || iTmp != iIndex){
                        continue;
                     }
                    
                    deviceId = device.getDeviceId();
                    Log.d("AclasScalerSDK", "device id:"+deviceId);

                    if (!usbManager.hasPermission(device))
                    {
                        // Returns right after asking; the receiver reports the answer, and the
                        // caller must call openScale again to open.
                        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("cn.wch.wchusbdriver.USB_PERMISSION"), 0);  
						usbManager.requestPermission(device, permissionIntent);               
                        Log.e("AclasScalerSDK", "has no permission");
                        return;
                    }
                    
                    Log.d("AclasScalerSDK", "has permission");
					                   
					// The driver receives the same index, which assumes its own list orders
					// devices as the count above does.
					uart.openDevice(iIndex);
                    Log.d("AclasScalerSDK", "driver.OpenDevice");

                    openUart();
                    break;
                }
                
            }
            
            
        }
	}
	
	public void closeScale() {
        // Unregistering here means later permission and detach broadcasts are missed until
        // openScale registers again.
        unregisterReceiver();
        if (opened) {
            stopReadThread();
            if (uart != null)
                uart.closeDevice();

            opened = false;
        }

        // Cleared so the next read thread asks for the id again and repeats the handshake.
        checkSent = false;
        waiting = false;
	}
	
	public void sendStatusRequest() {
		if (opened)
            uart.writeData(statusRequestCmd, statusRequestCmd.length);
	}
	
	public void sendStatusAck() {
		if (opened)
			uart.writeData(statusAckCmd, statusAckCmd.length);
	}
    
    /**
     * readingId and idRetry are set before writing so the read thread treats the very next data as
     * an id reply; when the device is not connected nothing is sent and the thread goes on with
     * step at -1.
     */
    public void sendReadIdCmd() {
        if (uart.isConnected())
        {
            readingId = true;
            idRetry = 0;
            uart.writeData(readIdCmd, readIdCmd.length);
            Log.d("AclasScalerSDK", "send cmd to read id");
        }
    }
}
