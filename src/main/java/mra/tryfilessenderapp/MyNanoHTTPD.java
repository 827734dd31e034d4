package mra.tryfilessenderapp;

import fi.iki.elonen.NanoHTTPD;

/**
 * Listens on fixed port 8080. Every path other than "/" gets the same reply.
 */
public class MyNanoHTTPD extends NanoHTTPD {

    // Constructor needs to call super's constructor
    public MyNanoHTTPD() {
        super(8080); // Call the parent constructor with the chosen port
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        String response;
        if (uri.equals("/")) {
            response = "<h1>HOME PAGE</h1>";
        } else {
            response = "Hello, World!";
        }

        // Return a new fixed-length response
        return newFixedLengthResponse(response);
    }

}
