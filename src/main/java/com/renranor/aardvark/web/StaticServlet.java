/*
 * Serves static files for GET requests by resolving the request path against document roots held
 * by the web application context. Each path is tried first as a file on disk and then as a
 * resource stream. doGet normalises the path, finds the resource and hands the open stream to
 * sendFile, which sets the content type and length and writes the body. Files found on disk can
 * also be registered with a Grizzly file cache filter in the request's filter chain, whose
 * position is remembered between requests. HEAD, POST, PUT, DELETE, OPTIONS and TRACE answer 405
 * with no body.
 */
package com.renranor.aardvark.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.server.FileCacheFilter;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.filecache.FileCache;
import org.glassfish.grizzly.http.util.MimeType;
import org.glassfish.grizzly.servlet.HttpServletRequestImpl;
import org.glassfish.grizzly.servlet.WebappContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves up static files from the docRoots list.
 */
public class StaticServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory
            .getLogger(StaticServlet.class);

    /**
     * Folders are tried in list order, and the first root that holds the resource wins.
     */
    private final List<String> docRoots;

    private final boolean enableCaching;

    /**
     * Every lookup goes through this context, both to turn a root into a URL and to open a
     * resource stream.
     */
    private WebappContext wac;

    /**
     * Index, which is used to identify {@link FileCacheFilter} in
     * {@link FilterChain}
     */
    private volatile int fileCacheFilterIdx = -1;

    /**
     * Constructor, which creates <tt>StaticServlet</tt>, which will use
     * passed <tt>docRoots</tt> to lookup resources.
     *
     * @param docRoots the document folders
     */
    public StaticServlet(List<String> docRoots, boolean enableCaching, WebappContext wac) {
        // enableCaching only affects files found on disk; resources served as streams are never
        // added to the cache.
        this.docRoots = docRoots;
        this.enableCaching = enableCaching;
        this.wac = wac;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String uri;
        File resource = null;
        InputStream fis = null;
        boolean found = false;

        // A null result means the path contained ".." or lay outside the context path. That case
        // answers 404, as does an empty root list.
        uri = getRelativeURI(req);
        if (uri == null || docRoots.size() < 1) {
            resp.reset();
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // A trailing slash, or any path that contains "index" and ends in ".html", is rewritten to
        // the root index page. For example, "/reports/" and "/old_index.html" both become
        // "/index.html", or "/index_dev.html" when the system property avk.deploy.env is "dev".
        if (uri.endsWith("/")
                || (uri.contains("index") && uri.endsWith(".html"))) {
            if (System.getProperty("avk.deploy.env", "prod").equals("dev")) {
                uri = "/index_dev.html";
            } else {
                uri = "/index.html";
            }
        }

        for (String folder : docRoots) {
            File webDir = null;
            URL resFolder = null;
            try {
                // If the context cannot map a folder, including when it returns a null URL, the
                // exception is caught and that root is skipped.
                resFolder = wac.getResource(folder);
                // A URL with no authority, such as a file: URL, is converted through toURI.
                // Otherwise only the URL's path part is used as a file path.
                if (resFolder.getAuthority() == null || resFolder.getAuthority().length() == 0) {
                    webDir = new File(resFolder.toURI());
                } else {
                    webDir = new File(resFolder.getPath());
                }
            } catch (Exception e) {
                // ignore this folder.
                continue;
            }

            resource = new File(webDir, uri);
            boolean exists = resource.exists();
            boolean isDirectory = resource.isDirectory();
            // A directory is served only through its own index.html. If that file is missing, the
            // loop moves on to the next root.
            if (exists && isDirectory) {
                File f = new File(resource, "/index.html");
                if (f.exists()) {
                    resource = f;
                    found = true;
                    break;
                }
            }
            if (!isDirectory && exists) {
                logger.debug("Found resource as file: {}", uri);
                found = true;
                break;
            }
            // Resetting here ensures a miss in the last root leaves no stale file for the stream
            // fallback or for sendFile.
            resource = null;
            found = false;
        }

        // Second pass: the path is looked up as a resource stream under each root, for content
        // that has no File on disk. resource stays null, which tells sendFile the body is
        // stream-backed.
        if (!found) {
            for (String folder : docRoots) {
                try {
                    fis = wac.getResourceAsStream(folder + uri);
                } catch (Exception fnfe) {
                    logger.debug(fnfe.getMessage());
                    fis = null;
                }
                if (fis != null) {
                    break;
                }
            }
            if (fis != null) {
                logger.debug("Found resource as stream: {}", uri);
                found = true;
            }
        } else {
            // If opening the found file fails, fis stays null and the request ends in the 404
            // below.
            try {
                fis = new FileInputStream(resource);
            } catch (Exception fnfe) {
                logger.debug(fnfe.getMessage());
            }
        }
        if (fis == null) {
            logger.debug("Resource not found {}", uri);
            resp.reset();
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        sendFile(req, resp, resource, fis, uri);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    private void sendFile(HttpServletRequest request,
            HttpServletResponse response, File file, InputStream fis, String uri)
            throws IOException {
        // The content type comes from the file path when there is a file, and from the request
        // path otherwise.
        final String path;
        if (file != null) {
            path = file.getPath();
        } else {
            path = uri;
        }

        try {
            // setup HTTP headers
            response.setStatus(HttpServletResponse.SC_OK);

            // detect mime type
            int dot = path.lastIndexOf('.');
            // The text after the last dot picks the MIME type, so "app.js" gives "js". An unknown
            // extension leaves the type unset, and a path with no dot, or a dot only at position
            // 0, is sent as HTML.
            if (dot > 0) {
                String ext = path.substring(dot + 1);
                String ct = MimeType.get(ext);
                if (ct != null) {
                    response.setContentType(ct);
                }
            } else {
                response.setContentType(MimeType.get("html"));
            }
            boolean chunking = false;
            byte[] b = null;
            long length = 0l;
            if (file != null) {
                // if we have a file try and cache if possible
                length = file.length();
                // Files of at most Integer.MAX_VALUE bytes are read fully into memory with a
                // declared content length. Larger files are streamed in chunks with no length set.
                if (length <= Integer.MAX_VALUE) {
                    response.setContentLength((int) length);
                    b = IOUtils.toByteArray(fis);
                } else {
                    chunking = true;
                }
                // add to the filecache to avoid reading multiple times
                if (enableCaching) {
                    // Registration happens after the bytes are read, and it does nothing when the
                    // chain has no cache filter.
                    addToFileCache(request, file);
                }
            } else {
                // A stream-backed resource has no known size, so the whole stream is buffered to
                // learn its length.
                b = IOUtils.toByteArray(fis);
                length = b.length;
                // Zero bytes counts as not found. The retry appends index.html, so "/docs" becomes
                // "/docs/index.html" and "/docs/" becomes "/docs/index.html". Each root is tried
                // in order until one yields bytes.
                if (length == 0) {
                    // no resource found.
                    // The resource could be a directory that needs an index.html appended.
                    String tryAgainUri;
                    if (uri.endsWith("/")) {
                        tryAgainUri = uri + "index.html";
                    } else {
                        tryAgainUri = uri + "/index.html";
                    }
                    logger.debug("Failed to find resource in the jar file.  Trying for an index at: {}", tryAgainUri);
                    for (String folder : docRoots) {
                        InputStream newFis = wac.getResourceAsStream(folder + tryAgainUri);
                        if (newFis != null) {
                            b = IOUtils.toByteArray(newFis);
                            newFis.close();
                            length = b.length;
                            if (length > 0) {
                                break;
                            }
                        }
                    }
                }
                // The resource is still empty after the retry. reset discards the 200 status and
                // content type set above before the 404 is sent, since nothing has been written to
                // the body yet.
                if (length == 0) {
                    response.reset();
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                response.setContentLength((int) length);
            }
            OutputStream out = response.getOutputStream();
            if (!chunking) {
                // if possible send in one chunk
                out.write(b, 0, (int) length);
            } else {
                // write out the file in 8k chunks.
                b = new byte[8192];
                int rd = -1;
                // Reads until the end of the stream, writing only the number of bytes actually
                // read into each 8192-byte buffer.
                while ((rd = fis.read(b)) > 0) {
                    out.write(b, 0, rd);
                }
                out.flush();
            }
        } finally {
            // Always closes the stream that doGet opened, even on error. The index-retry streams
            // are closed where they are read.
            try {
                fis.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * @return the relative (to the context path) request URI
     */
    private String getRelativeURI(final HttpServletRequest request) {
        // Any ".." anywhere in the URI rejects the request, even inside a name like "a..b".
        String uri = request.getRequestURI();
        if (uri.contains("..")) {
            // uri outside the context root
            return null;
        }

        // With context path "/app", "/app/css/site.css" becomes "/css/site.css", and a URI that
        // does not start with "/app" returns null. An empty context path leaves the URI unchanged.
        final String resourcesContextPath = request.getContextPath();
        if (resourcesContextPath.length() > 0) {
            if (!uri.startsWith(resourcesContextPath)) {
                return null;
            }

            uri = uri.substring(resourcesContextPath.length());
        }

        return uri;
    }

    /**
     * If {@link FileCacheFilter} is in use - lets add the {@link File} to the
     * file cache associated with it, using the {@link Request}, which is coming.
     */
    private void addToFileCache(final HttpServletRequest httpRequest,
            final File file) {
        // if the request is being processed
        if (httpRequest instanceof HttpServletRequestImpl) {
            // Only Grizzly's own request implementation exposes the underlying request and filter
            // chain, so any other request type skips caching.
            final Request request = ((HttpServletRequestImpl) httpRequest)
                    .getRequest();
            final FilterChainContext fcContext = request.getContext();

            final FileCacheFilter fileCacheFilter = lookupFileCache(fcContext);

            if (fileCacheFilter != null) {
                // if file cache filter registered - lets add the file into the
                // cache
                final FileCache fileCache = fileCacheFilter.getFileCache();
                fileCache.add(request.getRequest(), file);
            }
        }
    }

    /**
     * Lookup the {@link FileCacheFilter} in {@link FilterChain}, which is
     * processing the request.
     */
    private FileCacheFilter lookupFileCache(final FilterChainContext fcContext) {
        final FilterChain fc = fcContext.getFilterChain();
        // The shared index is read once into a local, because concurrent requests may overwrite
        // the volatile field during this lookup.
        int lastFileCacheIdx = fileCacheFilterIdx;

        // Fast path: the remembered position is reused if the filter there is still a
        // FileCacheFilter. Otherwise the code falls through to a full scan.
        if (lastFileCacheIdx != -1) {
            final Filter filter = fc.get(lastFileCacheIdx);
            if (filter instanceof FileCacheFilter) {
                return (FileCacheFilter) filter;
            }
        }

        final int size = fc.size();
        // The first FileCacheFilter in chain order wins, and its index is stored for later
        // requests.
        for (int i = 0; i < size; i++) {
            final Filter filter = fc.get(i);
            if (filter instanceof FileCacheFilter) {
                fileCacheFilterIdx = i;
                return (FileCacheFilter) filter;
            }
        }

        // Clearing the index makes later requests rescan the chain instead of probing a stale
        // position.
        fileCacheFilterIdx = -1;
        return null;
    }
}
