/*
 * Proxies one remote HTTP stream to a local client. Each GET fetches the URL of the service's
 * current StreamObject and copies the upstream status, headers and body back. Client headers are
 * forwarded except those the proxy sets itself, and a positive range in the StreamObject limits
 * the fetch to a sample. Each request is counted in EZProxyService.workers for its whole duration,
 * and while bytes flow the service notification is refreshed about once a second. HEAD, OPTIONS
 * and POST only log and defer to HttpServlet.
 */
package org.galvovo.android.easybrowser.server;

import android.util.Log;

import com.telvonia.util.FormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.galvovo.android.easybrowser.util.HttpUtils;
import org.json.JSONObject;

public class EZProxyServlet extends HttpServlet {
    /**
     * Numbers requests for log tags; for example, the first request is logged as "EasyBrowser[1]".
     */
    private static AtomicInteger counter = new AtomicInteger(1);
    
    /**
     * The service argument is not kept.
     */
    public EZProxyServlet(EZProxyService ezProxyService) {}

    @Override
    protected long getLastModified(HttpServletRequest req) {
        return super.getLastModified(req);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Log.d("EasyBrowser", "EXProxyService.Streamer() Head()");        
        super.doHead(req, resp);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Log.d("EasyBrowser", "EXProxyService.Streamer() Options()");        
        super.doOptions(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Log.d("EasyBrowser", "EXProxyService.Streamer() Post()");        
        super.doPost(req, resp);
    }

    @Override
    public void init() throws ServletException {
        Log.d("EasyBrowser", "EXProxyService.Streamer() Init()");        
        super.init();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        Log.d("EasyBrowser", "EXProxyService.Streamer() Init(Config)");        
        super.init(config);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processServerRequest(req, resp);
    }

    protected void processServerRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        RequestBuilder rb = null;
        String url = null;
        
        String acctInfo = "EasyBrowser["+counter.getAndIncrement()+"]";
        try {
            // Incremented inside the try so that the decrement in finally always balances it,
            // including on the early return below.
            EZProxyService.workers.incrementAndGet();
            
            StreamObject streamObject = EZProxyService.getStreamObject();
            // Returns without sending an error and skips the End Stream log, since that log comes
            // after the try.
            if(streamObject==null) {
                Log.e("EasyBrowser", "No Stream Object!!!");
                return;
            }
            
            url = streamObject.url;
            rb = new RequestBuilder(url);
            Log.d(acctInfo, "Begin Stream: "+url);
            // Sample mode: a range of 1048576 asks upstream for "bytes=0-1048575", which is the
            // first 1048576 bytes, because HTTP byte ranges are inclusive.
            if(streamObject.range>0){
                Log.i(acctInfo, "Using sample read size: "+streamObject.range+" bytes "+FormatUtils.humanReadableByteCount(streamObject.range, true));
                rb.addHeader("Range", "bytes="+"0-"+(streamObject.range-1));
            }
            rb.addHeader("Cache-Control", "no-cache");

            Enumeration<String> headerNames = req.getHeaderNames();
                    
            while(headerNames.hasMoreElements()){
                String header = headerNames.nextElement();
                // Host and User-Agent would describe the local request, and Cache-Control is
                // already set above. The client's own Range is dropped only in sample mode, so it
                // cannot clash with the sample header.
                if("user-agent".equalsIgnoreCase(header)) continue;
                if("host".equalsIgnoreCase(header)) continue;
                if("cache-control".equalsIgnoreCase(header)) continue;
                if(streamObject.range>0 && "Range".equalsIgnoreCase(header)) continue;
                
                if(req.getHeader(header)!=null)
                    rb.addHeader(header, req.getHeader(header));
            }
            
            // Applied after all headers have been added to the builder.
            EasynewsClient.prepareRequest(rb);

            // Any non-OK upstream status reaches the client as 400, with the URL in the message.
            if(!HttpUtils.isOK(rb.getConnection().getResponseCode())) {
                Log.w(acctInfo, "Bad Request: "+rb.getConnection().getResponseCode()
                        +"; "+rb.getConnection().getResponseMessage() 
                        +"; Url: "+url);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad Request: "+url);
                return;
            } else {
                resp.setStatus(rb.getConnection().getResponseCode());
                System.out.println("RESP: Status Code: "+rb.getConnection().getResponseCode());
                
                // copy all headers back
                for(String header : rb.getConnection().getHeaderFields().keySet()) {
                    System.out.println("RESP: Header: "+header+"="+rb.getConnection().getHeaderField(header));
                    // The header map may hold a null key; addHeader needs a name, so that entry is
                    // skipped.
                    if(header!=null){
                        resp.addHeader(header, rb.getConnection().getHeaderField(header));
                    }
                }
                
                JSONObject jo = new JSONObject(streamObject.data);
                // Field "14" of the JSON data is parsed and divided by 1000 into whole seconds, so
                // a parsed value of 5400000 gives "5400.0" and "5400.". A result that is not
                // positive adds neither header.
                long seconds = EasyBrowserApp.parseRuntime(jo.optString("14"))/1000;
                if(seconds>0){
                    resp.setHeader("X-Content-Duration", ""+seconds+".0");
                    resp.setHeader("Content-Duration", ""+seconds+".");
                }
                
                byte[] bytes = new byte[10240];
                int length=0;
                OutputStream fos = resp.getOutputStream();
                InputStream is = rb.getInputStream();
                long bout = 0;
                long time = System.currentTimeMillis();
                while(-1!=(length=is.read(bytes))){
                    fos.write(bytes, 0, length);
                    bout += length;
                    // Limits logging and notification refreshes to at most one per second of
                    // copying.
                    if(System.currentTimeMillis()-time>1000){
                        time = System.currentTimeMillis();
                        Log.d(acctInfo, "STREAMING...");
                        EZProxyService.createNotification(EZProxyService.instance, "Streaming "+url);
                    }
                    // Stops once more bytes than the sample size have been written; with the Range
                    // header above, upstream normally ends the body first.
                    if(streamObject.range>0 && bout > streamObject.range){
                        Log.e(acctInfo, "End of Sample: "+streamObject.range);
                        break;
                    }
                }
            }            
        } catch (Throwable t) {
            Log.e("EasyBrowser", "Encountered Error: "+t.getMessage(), t);
            try {
                // If the response is already committed, sendError fails as well, and that failure
                // is only logged.
                resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            } catch (Throwable t2){
                Log.w("EasyBrowser", "Couldn't send back error");
            }
        } finally {
            // Runs on every exit path, closing the upstream connection and releasing the worker
            // count that the one-minute shutdown check reads.
            if(rb!=null) rb.closeQuietly();
            EZProxyService.workers.decrementAndGet();
        }
        Log.i(acctInfo, "End Stream: "+url);
    }
}
