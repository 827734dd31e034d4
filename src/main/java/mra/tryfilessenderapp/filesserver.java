package mra.tryfilessenderapp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class filesserver extends NanoHTTPD {

    // Routes:
    // /{password}                                        -> whole file at pth
    // /{password}/inftxt                                 -> info text
    // /{password}/rang/{stbyte}/{byteslen}               -> byte range of the single file
    // /{password}/mrang/{fileposition}/{stbyte}/{byteslen} -> byte range of file at index


    String inftxt;
    String pw;
    Uri fluri;
    ContentResolver contentResolver;
    String pth;
    long fln;
    Uri[] auris;
    long[] fsizes;

    /**
     * Multi-file mode: auris and fsizes are indexed in parallel by the mrang route.
     */
    public filesserver(Uri[] auris,int port,ContentResolver contentResolver,long[] fsizes,String inftxt,String pw) {
        super(port);
        this.auris=auris;
        this.contentResolver=contentResolver;
        this.fsizes=fsizes;
        this.inftxt=inftxt;
        this.pw=pw;
    }

    /**
     * Single-Uri mode: fln is the size used by the rang route.
     */
    public filesserver(Uri fluri,int port,ContentResolver contentResolver,long fln,String inftxt,String pw) {
        super(port);
        this.fluri=fluri;
        this.contentResolver=contentResolver;
        this.fln=fln;
        this.inftxt=inftxt;
        this.pw=pw;
    }

    /**
     * Path mode: only the whole-file route has a size source here, and rang gets fln = 0.
     */
    public filesserver(String pth,int port,String inftxt,String pw) {
        super(port);
        this.pth=pth;
        this.inftxt=inftxt;
        this.pw=pw;
    }


    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // A leading slash is removed so that the password is segs[0]. An empty URI would make
        // substring(0,1) throw here.
        if(uri.substring(0,1).equals("/")){
            uri=uri.substring(1);
        }
        String[] segs=uri.split("/");
        // Only the first path segment goes through pscr().clpw before it is compared with pw;
        // every later segment is matched as typed.
        String password = new pscr().clpw(segs[0]);

        if(!password.equals(pw)){
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "check password");
        }
        // A bare "/{password}" always serves the file at pth, whichever constructor was used.
        if(segs.length==1){
            return serve_one(session);
        }
        // Strips "{password}/" by the length of the value returned from pscr().clpw, not by the
        // length of the first raw segment, so the route parsing here depends on that value having
        // the same length as segs[0].
        String[] splitUri = uri.substring(password.length()+1).split("/");
        // Only the first segment after the password is checked, so "inftxt/anything" also returns
        // the info text.
        if(splitUri[0].equals("inftxt")){
            return newFixedLengthResponse(Response.Status.OK, "text/plain", inftxt);
        }
        if(splitUri.length==3&&splitUri[0].equals("rang")) {
            try {
                // The rang route passes fln as the size. That field is set only by the single-Uri
                // constructor and is 0 otherwise, which makes every range unsatisfiable.
                return serve_rng2(session,Long.parseLong(splitUri[1]),Long.parseLong(splitUri[2]),fln);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            }
        }
        if(splitUri.length==4&&splitUri[0].equals("mrang")) {
            try {
                // The mrang route overwrites the shared fluri field, so later rang requests read
                // whichever file the most recent mrang chose. The index must be valid for both
                // auris and fsizes, or the catch below returns 500.
                // One mrang at a time sets fluri and opens it, so parallel ones get their own file.
                synchronized (this) {
                    fluri=auris[Integer.parseInt(splitUri[1])];
                    return serve_rng2(session,Long.parseLong(splitUri[2]),Long.parseLong(splitUri[3]),fsizes[Integer.parseInt(splitUri[1])]);
                }
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    /**
     * Serves bytes [stbyte, stbyte+byteslen-1] of the current source as 206 with a fixed
     * length. A filesize of -1 means unknown and gives 500. The opened stream is handed to the
     * response, which closes it when sending ends.
     */
    public Response serve_rng2(IHTTPSession session, long stbyte, long byteslen, long filesize) {
        try {
            // Basic checks for filesize
            if (filesize == -1) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Could not determine file size.");
            }

            // Calculate and validate range
            long endbyte = (stbyte + byteslen) - 1;

            // Clamps a request past the end of the file to the last byte. For example, start 900,
            // length 500 and size 1000 give end 999.
            if (endbyte >= filesize) {
                endbyte = filesize - 1;
            }

            if (stbyte < 0 || stbyte >= filesize || stbyte > endbyte) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range Not Satisfiable");
                response.addHeader("Content-Range", "bytes */" + filesize);
                return response;
            }

            // Open the InputStream using the appropriate method
            InputStream fileInputStream = null;
            // A Uri source takes priority over pth. Because the mrang route sets fluri, a server
            // built with a path serves from the Uri once fluri is non-null.
            if (fluri != null && contentResolver != null) {
                // Use content resolver if we have a Uri
                fileInputStream = contentResolver.openInputStream(fluri);
            } else if (pth != null) {
                // Use standard file stream if we have a path
                File file = new File(pth);
                if (!file.isFile()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found.");
                }
                fileInputStream = new FileInputStream(file);
            } else {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: No file source specified.");
            }

            if (fileInputStream == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: Could not open file.");
            }

            // Skip to the start of the requested content (for BOTH Uri and Path)
            long bytesSkipped = fileInputStream.skip(stbyte);
            if (bytesSkipped < stbyte) {
                fileInputStream.close();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: Failed to seek to requested position.");
            }

            // Create and configure the response with a FIXED length
            long contentLength = (endbyte - stbyte) + 1;
            String contentType = "application/octet-stream";

            Response response = newFixedLengthResponse(
                    Response.Status.PARTIAL_CONTENT,
                    contentType,
                    fileInputStream,
                    contentLength
            );

            // Add required headers
            response.addHeader("Content-Range", "bytes " + stbyte + "-" + endbyte + "/" + filesize);
            response.addHeader("Accept-Ranges", "bytes");

            // Set a fixed filename for the download.
            String fileName = "subfile";
            // Every range response uses the same download name, so clients must rebuild the file
            // name and piece order themselves.
            response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" +
                    URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));

            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: IO problem serving range.");
        } catch (SecurityException e) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Permission denied to access file.");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error: Unexpected problem.");
        }
    }

    public Response serve_rng(IHTTPSession session, long stbyte, long byteslen) {
        try {
            InputStream fileInputStream = contentResolver.openInputStream(fluri);

            if (fileInputStream == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            }

            // Получаем информацию о файле из ContentResolver
            Cursor cursor = contentResolver.query(fluri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            }

            // Получаем размер файла из ContentResolver
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            long filesize = cursor.getLong(sizeIndex);

            // Returns 500 rather than 416 for a rejected range.
            if (stbyte >= filesize || byteslen > filesize || stbyte < 0 || byteslen <= 0) {
                cursor.close();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Range Not Satisfiable");
            }

            // Пропускаем байты до начала диапазона
            fileInputStream.skip(stbyte);

            Response response = newChunkedResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream", fileInputStream);

            cursor.close();
            return response;
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
        }
    }

    public Response serve_one(IHTTPSession session) {
        try {
            File file = new File(pth);
            if (file.isFile()) {
                InputStream fileInputStream = new FileInputStream(file);
                // A chunked response is used because no length is passed in this mode. The stream
                // is closed by NanoHTTPD after sending.
                Response response = newChunkedResponse(Response.Status.OK, "application/octet-stream", fileInputStream);

                // The name is percent-encoded as UTF-8 with '+' turned into %20, because the
                // filename* form of Content-Disposition expects %20 for spaces.
                response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" +
                        URLEncoder.encode(file.getName(), "UTF-8").replaceAll("\\+", "%20"));

                return response;
            } else {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
        }
    }

}
