/*
 * Serves a one-entry M3U8 playlist that names the URL from parameter u, titled with parameter
 * song.
 */
package org.galvovo.android.easybrowser.server;

import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class M3U8Servlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("application/x-mpegurl");
        String url = req.getParameter("u");
        String song = req.getParameter("song");

        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U\n\n\n");
        // The duration is fixed at 100; a missing parameter is written as the text "null" by
        // string concatenation.
        sb.append("#EXTINF:100, " + song + "\n");
        sb.append(url + "\n\n");
        Log.d("EasyBrowser", sb.toString());

        resp.getWriter().write(sb.toString());
        resp.flushBuffer();
    }
}
