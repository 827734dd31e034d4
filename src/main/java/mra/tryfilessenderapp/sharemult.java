package mra.tryfilessenderapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class sharemult extends Activity/** send multiple files*/ {
	filesserver fls;
	TextView ttv;
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)/** on create begin*/ {
        super.onCreate(savedInstanceState);
        // The same layout serves both the single-file and the multi-file screens.
        setContentView(R.layout.send_one_l);// one layout for each send from files
        Intent iin=getIntent();
    	String action = iin.getAction();
    	String type = iin.getType();

		Uri[] solofiles;
		// A share from another app carries the list in EXTRA_STREAM. Any other launch must supply
		// it under "selectedFiles".
		if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)/**first type of intent action*/{
			ArrayList<Uri> t = iin.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			solofiles=new Uri[t.size()];
			t.toArray(solofiles);
		} else {
			ArrayList<Uri> so=iin.getParcelableArrayListExtra("selectedFiles");
			solofiles = new Uri[so.size()];
			so.toArray(solofiles);
		}/** end of first type*/
		ContentResolver contentResolver = getContentResolver();/**content resolver used to query and read the shared files*/
		// Sizes line up with solofiles by index. An entry is -1 when the provider reports no size.
		long[] fsiz=new long[solofiles.length];
		for(int i=0;i<solofiles.length;i++){
			fsiz[i]=bytesCount(solofiles[i],contentResolver);
		}
		pscr cl=new pscr();
		String password=cl.makepw(5);

		// Stops before any server starts, so fls stays null and onDestroy has nothing to stop.
		String ip=getIPAddress(true);
		if(ip==null){
			ttv=findViewById(R.id.tvn);
			ttv.setText("ERROR\nyou must open your hotspot or connect to the recipient's hotspot, or you and the recipient connect to the same Wi-Fi");
			//error message
			return;
		}
		String[] filena=new String[solofiles.length];
		for(int ii=0;ii<solofiles.length;ii++){/** write names of files for publishing to recipient*/
			filena[ii]=getFileName(solofiles[ii]);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int vers=prefs.getInt("vers",0);/** add version to the link*/
		// Searching starts at 6025 and moves up one port at a time until a bind succeeds.
		int port=availablePort(6025);
		String fullink=vers+"/"+ip+":"+port+"/"+password;/** enter version */
		for(int ii=0;ii<solofiles.length;ii++) {/** write size and names of files for each file*/
			// Each file adds "/index\nname\nsize", for example "/0\na.txt\n120". Names and sizes
			// stay in the same order as solofiles.
			fullink = fullink+"/" + ii + "\n" + filena[ii] + "\n" + fsiz[ii];
		}
		ttv=findViewById(R.id.tvn);/** some textviews to write and show text to user*/
		ImageView mgv=findViewById(R.id.imv);/** imageview to show qr code of this file*/
		TextView afterim=findViewById(R.id.afterim);/**   description after image view*/
		/**description contain information about address, port and password of this server to enter recepient*/
		try{
			// The QR code holds only this short link ending in "/mult". The per-file list goes to
			// the server as fullink instead.
			String link=vers+"/"+ip+":"+port+"/"+password+"/mult";
			fls=new filesserver(solofiles,port, contentResolver,fsiz,fullink,password);/** begin server at this port*/
			fls.start();
			MultiFormatWriter qrwr=new MultiFormatWriter();
			BarcodeEncoder be=new BarcodeEncoder();
			// A 600x600 QR matrix, turned into a bitmap below.
			BitMatrix qb=qrwr.encode(link, BarcodeFormat.QR_CODE,600,600);
			Bitmap bp=be.createBitmap(qb);
			mgv.setImageBitmap(bp);
			ttv.setText("let resepient scan this qr\n");
			afterim.setText("\nor enter these information:\n\nip:  "+ip+"\nport:  "+port+"\npassword:  "+password+"\n\n");
		}catch (Exception a){
			Toast.makeText(sharemult.this, a.toString(), Toast.LENGTH_LONG).show();
		}
    }/** on create end*/
	/**
	 * Runs even when onCreate returned early.
	 */
	@Override
	protected void onDestroy(){
			super.onDestroy();
			// Stop the server, or it keeps running in the background.
			if(fls !=null)/** stop it or it will keep working in background*/{
				fls.stop();
			}
	}
/**this method give name for a given file*/
	public  String getFileName(Uri uri)/** method of getting real name of a given file*/ {
		String res = null;

		Cursor cursor = null;
		try {
			String[] proj = { OpenableColumns.DISPLAY_NAME };
			// Only DISPLAY_NAME is asked for. The name stays null when there is no row or the
			// query throws.
			cursor = getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
				res = cursor.getString(columnIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}/** end of getting name*/
	/**this method get size of a given file*/
	public  long bytesCount(Uri uri, ContentResolver cntr) {
		// -1 means the size is unknown: no cursor, no row, no size column, or a failed read.
		long size=-1;
		Cursor cursor = cntr.query(uri, null, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return size;
			}/** find column index*/
			int colIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			if (colIndex != -1) {
				size = cursor.getLong(colIndex);
			}
		} catch (Exception e) {
			//pass
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return size;
	}// end of sizing method
	/**this method gets the first non-loopback address of an active network interface */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.isUp()) {
					continue;
				}
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// Only IPv6 text contains ':', so a missing colon marks IPv4.
						boolean isIPv4 = sAddr.indexOf(':')<0;
						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
						} else {
							if (!isIPv4) {
								// Drops one leading '%' before returning the IPv6 text.
								if (sAddr.startsWith("%")) {
									return sAddr.substring(1);
								}else return sAddr;
							}
						}
					}
				}
			}
		} catch (SocketException ex) { }
		return null;
	}/** get ip address ends here*/


	/**this method look for available port on the phone*/
	public int availablePort(int port)/** start looking for available port*/{
		// Loops until a bind succeeds or a non-IO exception occurs.
		while(true){
			try {
				// The probe socket is closed again at once, so the port is free for the server to
				// bind.
				ServerSocket so=new ServerSocket(port);
				try {
					so.close();
				}catch (IOException E){
					E.printStackTrace();
				}
				return port;
			}catch (IOException esa){
				/** can not create a socket on this port, so it is not available*/
				port+=1;
			}catch (Exception a){
				a.printStackTrace();
				return -1;/** i can not return null to check if there no port*/
			}
		}/**while loop ends here*/
	}/** availablePort ends*/

}
