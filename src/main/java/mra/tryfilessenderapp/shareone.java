/*
 * Serves one shared file from a filesserver on this device and shows a QR code plus the ip, port
 * and password a recipient needs to reach it. Files of at most 10000000 bytes, or of unknown size,
 * are first copied into a tmpo folder in app storage and served from that copy. Larger ones go to
 * send_big, which serves the content Uri directly and puts the encoded name and size in the link.
 * Both paths take a port from availablePort, an IPv4 address from getIPAddress and a version from
 * the "vers" preference. onDestroy stops the server and deletes the copy.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class shareone extends Activity/** send single file*/ {
	TextView afterim;
	/**
	 * Temporary copy of the shared file, set only on the small-file path; onDestroy deletes it.
	 */
	File afl;
	String fln;
	/**
	 * Server started by either onCreate or send_big; onDestroy stops it.
	 */
	filesserver fsr;
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)/** on create begin*/ {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_one_l);// one layout for each send from files
        Intent iin=getIntent();
		String action=iin.getAction();
    // Only ACTION_SEND is handled; any other action leaves the layout with nothing filled in.
    if(Intent.ACTION_SEND.equals(action)) {
        Uri fin = iin.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fin==null) return;
        long filesize=bytesCount(fin,getContentResolver());
        // bytesCount gives -1 for an unknown size, and -1 is not above the limit, so such files
        // take the copy path; a 12000000-byte file goes to send_big instead.
        if(filesize>10000000){
        	send_big(fin,filesize);
        	return;
		}
        fln=getFileName(fin);
			File af=new File(getFilesDir(),"tmpo");
			if(!af.exists()){
				af.mkdir();
			}

			// getName keeps only the last path part of the display name, so the copy lands
			// directly inside tmpo.
			afl=new File(af,new File(fln).getName());

			// copy the shared file into app storage, then serve it
			try(InputStream is=getContentResolver().openInputStream(fin);
					OutputStream os = new FileOutputStream(afl)){
				byte buf[] = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				// The search starts at 6025; if 6025 and 6026 are bound, 6027 is returned.
				int port=availablePort(6025);
				String plink;
				String ip=getIPAddress(true);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				int vers=prefs.getInt("vers",0);/** add version to the link*/
				pscr cl=new pscr();
				String password=cl.makepw(5);
				String host;
				// With no address the link falls back to localhost, e.g. "0/localhost:6025/P" for
				// version 0, port 6025 and password P.
				if(ip!=null){
					 plink=vers+"/"+ip+":"+port+"/"+password;
					 host=ip;
				}else{
					plink=vers+"/localhost:"+port+"/"+password;
					host="localhost";
				}
				afterim=findViewById(R.id.afterim);
				String aftim="\nor enter information:\n\nip:  "+host+"\nport:  "+port+"\npassword:  "+password+"\n\n";
				afterim.setText(aftim);
				fsr=new filesserver(afl.getAbsolutePath(),port,plink,password);
				// The server starts before ip is checked, so with no address it is running while
				// the error text shows; onDestroy still stops it.
				fsr.start();
				tv=findViewById(R.id.tvn);
				String ps="file "+fln+" is available on:\n\n"+"http://";
				if(ip!=null){
					ps=ps+ip+":"+port+"/"+password+"\n";
					tv.setText(ps);
				}else{
					afterim.setText("");
					tv.setText("ERROR\nYou must open your hotspot or connect to the recipient's hotspot, or you and the recipient connect to the same Wi-Fi");
					return;
				}
				MultiFormatWriter qrwr=new MultiFormatWriter();
				BarcodeEncoder be=new BarcodeEncoder();
				mgv=findViewById(R.id.imv);
				// The QR holds version/ip:port/password, the same text as plink when an address
				// was found.
				BitMatrix qb=qrwr.encode(vers+"/"+ip+":"+port+"/"+password, BarcodeFormat.QR_CODE,600,600);
				Bitmap b=be.createBitmap(qb);
				mgv.setImageBitmap(b);
			} catch (Exception E) {
				Toast.makeText(shareone.this, E.toString(), Toast.LENGTH_LONG).show();
			}
    }
	}
	ImageView mgv;
	TextView tv;

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Each step is skipped when onCreate never reached the point that set its field.
		if(fsr!=null){fsr.stop();}
		if(afl!=null){/** means if file is created previously*/
			try {
			afl.delete();/** delete file on exiting*/
			}catch (Exception esa){
				Toast.makeText(shareone.this,esa.toString(),Toast.LENGTH_LONG).show();
			}
		}
	}

	public void send_big(Uri ur,long filesize){
		try{
		int port=availablePort(6025);
		String ip=getIPAddress(true);
		if(ip==null)ip="localhost";
		pscr cl=new pscr();
		String flna=getFileName(ur);
			flna=cl.textToHex(flna);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int vers=prefs.getInt("vers",0);/** add version to the link*/
		String pas=cl.makepw(5);
		// After the password the link adds "/onebig/", the encoded name and the byte count, e.g.
		// 0/ip:6025/P/onebig/N/20000000.
		String link=vers+"/"+ip+":"+port+"/"+pas+"/onebig/"+flna+"/"+filesize;
		afterim=findViewById(R.id.afterim);
		String aftim="\nor enter information:\n\nip:  "+ip+"\nport:  "+port+"\npassword:  "+pas+"\n\n";
		afterim.setText(aftim);
		// Serves straight from the content Uri with the known size, so no copy is made and afl
		// stays null for onDestroy.
		fsr =new filesserver(ur,port,getContentResolver(),filesize,link,pas);
		tv = findViewById(R.id.tvn);
		mgv=findViewById(R.id.imv);
		fsr.start();
			tv.setText("file is too big, recipient must have recept app\nlet him sqan this qr\n");
			MultiFormatWriter qrwr=new MultiFormatWriter();
			BarcodeEncoder be=new BarcodeEncoder();
			BitMatrix qb=qrwr.encode(link,BarcodeFormat.QR_CODE,600,600);
			Bitmap b=be.createBitmap(qb);
			mgv.setImageBitmap(b);
	}catch(Exception asj){
            Toast.makeText(shareone.this,asj.toString(),Toast.LENGTH_LONG).show();
 		}

	}

    /**
     * Reads the DISPLAY_NAME column of the first row; a query error is printed and leaves res
     * null.
     */
    public String getFileName(Uri uri)/** method of getting real name of a given file*/ {
        String res = null;
        Cursor cursor = null;
        try {
            String[] proj = { OpenableColumns.DISPLAY_NAME };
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
        // Without a display name, the Uri's last segment names the file.
        if(res==null) res=uri.getLastPathSegment();
        return res;
    }/** end of getting name*/


	/**
	 * Returns the first non-loopback address of any interface that is up, in enumeration order;
	 * text without ':' counts as IPv4. With useIPv4 false, a leading '%' is stripped. Returns null
	 * when nothing matches or the interfaces cannot be listed.
	 */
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
						boolean isIPv4 = sAddr.indexOf(':')<0;
						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
						} else {
							if (!isIPv4) {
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
		// Each try binds a ServerSocket and closes it at once; an IOException means the port is
		// bound, so the next one is tried, and any other exception returns -1.
		while(true){
			try {
				ServerSocket so=new ServerSocket(port);
				try {
					so.close();
				}catch (IOException E){
					E.printStackTrace();
				}
				return port;
			}catch (IOException esa){
				// can not create a socket on this port, so it is not available
				port+=1;
			}catch (Exception a){
				a.printStackTrace();
				return -1;// i can not return null to check if there no port
			}
		}//while loop ends here
	}// end of availablePort


	/**
	 * Size comes from the SIZE column of the first row; it stays -1 with no cursor, no row, no
	 * such column or a read error.
	 */
	public  long bytesCount(Uri uri, ContentResolver cntr) {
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
	}
}
