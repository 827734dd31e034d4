package mra.tryfilessenderapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class dataGeter {
    private static final String TAG = "dataGeter";
    private static final int BUFFER_SIZE = 4096; // 4KB buffer

    /**
     * Fetches content from a direct-link URL and saves it to a specified file.
     *
     * @param urlString The direct URL to download from.
     * @param targetFile The File object where the downloaded content will be saved.
     * The parent directories must exist.
     * @return An integer representing the result:
     * - The HTTP response code (e.g., HttpURLConnection.HTTP_OK on success, or an error code like
     * HttpURLConnection.HTTP_NOT_FOUND).
     * - -1 if a connection or IO error occurred.
     */
    public static int fetchContentToFile(String urlString, File targetFile) {
        // Kept outside the try so that finally can close whatever was opened before a failure.
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(15000);   // 15 seconds

            // getResponseCode sends the request. Connect and read timeouts turn a stalled server
            // into an IOException, which returns -1.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Response Code for " + urlString + ": " + responseCode);

            // Only 200 OK is treated as success
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                // Opened only after a 200, so an error response never truncates an existing file.
                // An IO failure partway through leaves a partial file.
                outputStream = new FileOutputStream(targetFile); // Creates or overwrites the file

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                Log.d(TAG, "Content successfully fetched to file: " + targetFile.getAbsolutePath());
                // A 200 is returned even when the body is empty, which leaves a zero-length file.
                return responseCode; // Return the successful HTTP code
            } else {
                // Log non-OK responses but return the code.
                Log.e(TAG, "Failed to fetch content. HTTP Error: " + responseCode);
                return responseCode; // Return the error HTTP code
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException while fetching content to file: " + e.getMessage(), e);
            return -1; // General network/file error
        } finally {
            // All three are closed in one try, so an exception closing the input skips closing the
            // output and disconnecting.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams or disconnecting connection: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Fetches content from a given URL and APPENDS it to a specified file.
     * If the file does not exist, it will be created.
     *
     * @param urlString The URL from which to fetch the content.
     * @param targetFile The File object to which the downloaded content will be appended.
     * The parent directories of the targetFile must already exist.
     * @return An integer representing the result:
     * - The HTTP response code (e.g., HttpURLConnection.HTTP_OK on success, or an error code like
     * HttpURLConnection.HTTP_NOT_FOUND).
     * - -1 if a connection or IO error occurred.
     */
    public static int appendContentToFile(String urlString, File targetFile) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(15000);   // 15 seconds

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Response Code for " + urlString + ": " + responseCode);

            // Check for successful responses (200 OK or 206 Partial Content)
            if (responseCode == HttpURLConnection.HTTP_OK||responseCode == HttpURLConnection.HTTP_PARTIAL) {
                inputStream = connection.getInputStream();
                // Append mode creates the file if it is missing and never truncates it.
                outputStream = new FileOutputStream(targetFile, true); // append mode

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                Log.d(TAG, "Content successfully appended to file: " + targetFile.getAbsolutePath());
                return responseCode; // Return the successful HTTP code
            } else {
                Log.e(TAG, "Failed to append content. HTTP Error: " + responseCode);
                return responseCode; // Return the error HTTP code
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException while appending content to file: " + e.getMessage(), e);
            return -1; // General network/file error
        } finally {
            // Ensure resources are closed in the finally block
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams or disconnecting connection: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Fetches a file from a given URL and saves it with its original filename
     * (derived from Content-Disposition or URL path) into a specified directory.
     *
     * @param fileUrlString  The URL of the direct link to download the file from.
     * @param targetDirectory The File object representing the directory where the file should be saved.
     * This directory must already exist and be writable.
     * @return The HTTP response code (e.g., HttpURLConnection.HTTP_OK),
     * or -3 for IO/Network errors,
     * or -2 if the target directory does not exist or is not accessible.
     */
    public static int fetchAndSaveFileInDirectory(String fileUrlString, File targetDirectory) {
        // Checked before any network work, so a bad directory returns -2 without making a request.
        if (!targetDirectory.exists() || !targetDirectory.isDirectory() || !targetDirectory.canWrite()) {
            Log.e(TAG, "Target directory does not exist, is not a directory, or is not writable: " + targetDirectory.getAbsolutePath());
            return -2; // Indicate target directory issue
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // Returned as-is after the try. It stays -1 only if openConnection or getResponseCode
        // throws, and the catch replaces that with -3.
        int responseCode = -1;

        try {
            URL url = new URL(fileUrlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); // Direct download, use GET
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(15000);   // 15 seconds

            responseCode = connection.getResponseCode();
            Log.d(TAG, "Response Code for " + fileUrlString + ": " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Name priority is the Content-Disposition header, then the last URL path segment,
                // then a millisecond timestamp. Two downloads in the same millisecond would share
                // the timestamp name.
                String fileName = getFileNameFromConnection(connection);
                if (fileName == null) {
                    // Fallback to extracting from URL if Content-Disposition is missing
                    fileName = getFileNameFromUrl(fileUrlString);
                    if (fileName == null || fileName.isEmpty()) {
                        // As a last resort, use a timestamp-based name
                        fileName = "downloaded_file_" + System.currentTimeMillis();
                    }
                }

                // Construct the full path for the file; only the last name segment is used
                // so a server-supplied name cannot point outside the target directory
                File targetFile = new File(targetDirectory, new File(fileName).getName());

                // Get input stream
                inputStream = connection.getInputStream();

                // Open output stream for the target file
                // FileOutputStream by default overwrites existing files.
                // To append, use new FileOutputStream(targetFile, true);
                outputStream = new FileOutputStream(targetFile);

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                Log.d(TAG, "Content successfully fetched and saved to: " + targetFile.getAbsolutePath());

            } else {
                Log.e(TAG, "Failed to fetch content. HTTP Error: " + responseCode);
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException while fetching and saving file: " + e.getMessage(), e);
            responseCode = -3; // Indicate an IO error during processing
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams or disconnecting connection: " + e.getMessage(), e);
            }
        }
        // The value is the HTTP code even for non-200 responses, in which case no file is written.
        return responseCode;
    }

    /**
     * Fetches text content from a direct-link URL and returns it as a String.
     *
     * @param urlString The direct URL to download text from.
     * @return The text content as a String, or null on a non-OK response or an IO error.
     */
    public static String fetchTextContent(String urlString) {
        HttpURLConnection connection = null;
        BufferedReader reader = null; // Use BufferedReader for line-by-line reading
        StringBuilder contentBuilder = new StringBuilder();

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(15000);   // 15 seconds

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Response Code for " + urlString + " (Text): " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // InputStreamReader uses the platform default charset here, not a charset from the
                // response headers.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the original line endings, so every line, including the last,
                    // ends with "\n", and CRLF becomes LF.
                    contentBuilder.append(line).append("\n"); // Append newline for readability
                }
                Log.d(TAG, "Text content successfully fetched from: " + urlString);
                // An empty 200 body returns "" rather than null. Null only means a non-OK response
                // or an IO error.
                return contentBuilder.toString();
            } else {
                Log.e(TAG, "Failed to fetch text content. HTTP Error: " + responseCode);
                return null; // Indicate error
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException while fetching text content: " + e.getMessage(), e);
            return null; // Indicate error
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing reader or disconnecting connection: " + e.getMessage(), e);
            }
        }
    }

    // --- Helper Methods (for finding the filename) ---

    private static String getFileNameFromConnection(HttpURLConnection connection) {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null) {
            // Priority: filename -> filename* -> nothing
            String filename;
            String filenameKey = "filename=";
            int startIndex = disposition.indexOf(filenameKey);
            if (startIndex > -1) {
                startIndex += filenameKey.length();
                filename = disposition.substring(startIndex);
                // The name ends at its closing quote, or unquoted at the next ";".
                int endIndex = filename.startsWith("\"") ? filename.indexOf('"', 1) + 1 : filename.indexOf(';');
                if (endIndex > 0) filename = filename.substring(0, endIndex).trim();
            } else {
                // Fall back to filename* (may be UTF-8 encoded)
                String filenameStarKey = "filename*=";
                startIndex = disposition.indexOf(filenameStarKey);
                if (startIndex > -1) {
                    startIndex += filenameStarKey.length();
                    filename = disposition.substring(startIndex);
                    // Remove "UTF-8''" prefix if present
                    if (filename.startsWith("utf-8''") || filename.startsWith("UTF-8''")) {
                        // Seven is the length of "UTF-8''" in either casing. Any other charset
                        // prefix is left in the name.
                        filename = filename.substring(7);
                        try {
                            // URLDecoder also turns '+' into a space. On a decode failure the
                            // still-encoded name is kept.
                            filename = URLDecoder.decode(filename, "UTF-8");
                        } catch (Exception e) {
                            Log.w(TAG, "Error decoding filename from Content-Disposition: " + e.getMessage());
                        }
                    }
                } else {
                    filename = null;
                }
            }

            if (filename != null) {
                // Remove quotes if present
                if (filename.startsWith("\"") && filename.endsWith("\"")) {
                    filename = filename.substring(1, filename.length() - 1);
                }
                return filename;
            }
        }
        return null;
    }

    private static String getFileNameFromUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            String path = url.getPath();
            if (path != null && !path.isEmpty()) {
                // Get the last segment of the path
                File file = new File(path);
                String filename = file.getName();
                // Handle URLs that might have query parameters in the last segment
                int queryIndex = filename.indexOf('?');
                // URL.getPath already excludes the query, so this only matters for a literal '?'
                // inside the path.
                if (queryIndex != -1) {
                    filename = filename.substring(0, queryIndex);
                }
                return filename;
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed URL: " + e.getMessage());
        }
        return null;
    }
}
