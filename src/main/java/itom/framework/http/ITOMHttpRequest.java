/*
 * Builds one HTTP GET or POST request through chained calls that each change this instance and
 * return it. URL, context, charset, headers, query parameters and cookies are kept for callers to
 * read back through getters. Timeout, redirect, cookie and authentication settings go into one
 * shared RequestConfig builder and raise a flag saying the defaults were changed. Each body method
 * records a body type plus its data. getBody turns whatever state is current into an HttpEntity,
 * and the most recent body type decides which stored data is sent.
 */
package itom.framework.http;

import itom.framework.http.attr.NVPair;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;

/**
 * HTTP request representation with optional method (get / post). Use create() to build request objects.
 *
 * e.g.
 * ITOMHttpRequest request = ITOMHttpRequest.create()
 *  .Get("https://domain")
 *  .setHeader(HttpHeaders.COOKIE, "cookie1=val1;cookie2=val2")
 *  .addQueryParam("key1", "value1");
 */
public class ITOMHttpRequest {
    /**
     * Stays null until one of the Get or Post overloads runs, so getMethod throws
     * NullPointerException on a request that never chose a method.
     */
    private Method method;
    private String url;
    /**
     * Kept separately from queryParams and never merged with them here; each is only exposed
     * through its own getter.
     */
    private String queryString;
    /**
     * Header names are case-sensitive keys, so "Accept" and "accept" are two entries, and setting
     * an existing name replaces its value.
     */
    private final Map<String, String> headers;
    private final Map<String, String> queryParams;
    private String context;
    /**
     * Every entity built by getBody uses this charset, including the form, JSON, XML and multipart
     * bodies.
     */
    private Charset encodingCharset = StandardCharsets.UTF_8;
    private List<ITOMCookie> cookies;
    private NVPair authCredentials;
    /**
     * Every config setter mutates this one builder, and getRequestConfig builds a fresh
     * RequestConfig from its state at that moment.
     */
    private final RequestConfig.Builder configBuilder = RequestConfig.custom();
    /**
     * Set by rejectCookies, setTimeout, setRedirectsEnabled, setMaxRedirects and
     * setAuthCredentials, and never set back to false.
     */
    private boolean isDefaultConfigModified;

    //ITOMHttpRequestBody
    private BodyType bodyType;
    /**
     * A list rather than a map, so repeated names are all sent, e.g. adding a=1 then a=2 yields
     * the body a=1&a=2.
     */
    private final List<NameValuePair> formData;
    private String body;
    private HttpEntity entity;
    /**
     * Parts accumulate across calls; getBody sets content type, charset and mode on this builder
     * only when it builds.
     */
    private final MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();

    enum Method {
        GET, POST
    }
    enum BodyType {
        FORM_URL_ENCODED, JSON, XML, MULTIPART, ENTITY
    }

    private static final Logger LOGGER = Logger.getLogger(ITOMHttpRequest.class.getName());

    /**
     * The collections are created here so the adders never need a null check.
     */
    public ITOMHttpRequest() {
        this.formData = new ArrayList<>();
        this.headers = new HashMap<>();
        this.queryParams = new HashMap<>();
        this.cookies = new ArrayList<>();
    }

    public static ITOMHttpRequest create() {
        return new ITOMHttpRequest();
    }

    public ITOMHttpRequest Get() {
        method = Method.GET;
        return this;
    }

    public ITOMHttpRequest Post() {
        method = Method.POST;
        return this;
    }

    public ITOMHttpRequest Get(String url) {
        method = Method.GET;
        this.url = url;
        return this;
    }

    public ITOMHttpRequest Post(String url) {
        method = Method.POST;
        this.url = url;
        return this;
    }

    //region Query Params
    public ITOMHttpRequest addQueryParam(String name, String value){
        if (name != null && value != null) {
            queryParams.put(name, value);
        }
        return this;
    }

    /**
     * Pairs are not null-checked, unlike addQueryParam, and a later pair overwrites an earlier one
     * with the same name, e.g. [a=1, a=2] leaves a=2.
     */
    public ITOMHttpRequest addQueryParams(List<NVPair> params){
        if (params != null) {
            for(NVPair pair : params){
                queryParams.put(pair.getName(), pair.getValue());
            }
        }
        return this;
    }

    public ITOMHttpRequest addQueryParams(Map<String, String> params){
        if (params != null) {
            // HashMap accepts null keys and values, so nulls in the given map are stored as they
            // are.
            queryParams.putAll(params);
        }
        return this;
    }
    //endregion

    //region Headers
    public ITOMHttpRequest setHeaders(List<NVPair> headers){
        if (headers != null) {
            for (NVPair pair : headers) {
                this.headers.put(pair.getName(), pair.getValue());
            }
        }
        return this;
    }

    public ITOMHttpRequest setHeaders(Map<String, String> headers){
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public ITOMHttpRequest setHeader(String name, String value){
        if (name != null && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * Removing a name that is not present leaves the map unchanged; the match is case-sensitive.
     */
    public ITOMHttpRequest removeHeader(String name){
        headers.remove(name);
        return this;
    }
    //endregion

    //region Cookie
    public ITOMHttpRequest addCookie(ITOMCookie cookie){
        // Appended without a null check or de-duplication.
        cookies.add(cookie);
        return this;
    }

    public ITOMHttpRequest rejectCookies(){
        isDefaultConfigModified = true;
        // Selects HttpClient's "ignore" cookie spec in this request's config.
        configBuilder.setCookieSpec("ignore");
        return this;
    }
    //endregion

    //region Request Data
    public ITOMHttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Stored exactly as given, with no encoding or merging with queryParams.
     */
    public ITOMHttpRequest setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public ITOMHttpRequest setContext(String context){
        this.context = context;
        return this;
    }
    //endregion

    //region Request Config
    public ITOMHttpRequest setTimeout(int timeout) {
        // One millisecond value drives both the connect and the response timeout, e.g. 5000 sets 5
        // seconds for each.
        configBuilder.setConnectTimeout(Timeout.ofMilliseconds(timeout));
        configBuilder.setResponseTimeout(Timeout.ofMilliseconds(timeout));
        isDefaultConfigModified = true;
        return this;
    }

    public ITOMHttpRequest setRedirectsEnabled(boolean redirectsEnabled){
        configBuilder.setRedirectsEnabled(redirectsEnabled);
        isDefaultConfigModified = true;
        return this;
    }

    public ITOMHttpRequest setMaxRedirects(int maxRedirects){
        configBuilder.setMaxRedirects(maxRedirects);
        isDefaultConfigModified = true;
        return this;
    }
    //endregion

    //region Authentication
    public ITOMHttpRequest setAuthCredentials(String username, String password){
        // The username becomes the pair's name and the password its value; the preferred auth
        // schemes take effect only through the built RequestConfig.
        this.authCredentials = new NVPair(username, password);
        configBuilder.setTargetPreferredAuthSchemes(ITOMHttpConstants.PREFERRED_AUTH_SCHEMES);
        isDefaultConfigModified = true;
        return this;
    }
    //endregion

    //region Encoding Charset
    public ITOMHttpRequest setEncodingCharset(String charset){
        // Charset.forName throws for an unknown or illegal name, and the previous charset is then
        // kept.
        this.encodingCharset = Charset.forName(charset);
        return this;
    }
    //endregion

    //region Request Body

    //region Form data
    public ITOMHttpRequest addFormData(String name, String value){
        // The body field is not cleared here, so if a string body was set earlier, getBody still
        // sends that string instead of these pairs.
        bodyType = BodyType.FORM_URL_ENCODED;
        formData.add(new BasicNameValuePair(name, value));
        return this;
    }

    public ITOMHttpRequest addFormData(List<NVPair> data){
        bodyType = BodyType.FORM_URL_ENCODED;
        // A null list throws NullPointerException here, after bodyType has already been switched.
        for(NVPair pair : data){
            formData.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
        }
        return this;
    }

    public ITOMHttpRequest addFormData(Map<String, String> data){
        bodyType = BodyType.FORM_URL_ENCODED;
        for(Map.Entry<String, String> entry : data.entrySet()){
            formData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return this;
    }

    public ITOMHttpRequest setStringBody(String data){
        // Stored raw and sent with the form-urlencoded content type; getBody prefers it over any
        // formData pairs.
        bodyType = BodyType.FORM_URL_ENCODED;
        body = data;
        return this;
    }

    public ITOMHttpRequest setJsonBody(String jsonString){
        bodyType = BodyType.JSON;
        body = jsonString;
        return this;
    }

    public ITOMHttpRequest setXmlBody(String xmlString){
        bodyType = BodyType.XML;
        body = xmlString;
        return this;
    }

    public ITOMHttpRequest setFileStreamEntity(FileInputStream stream){
        bodyType = BodyType.ENTITY;
        // The stream is wrapped as an octet-stream entity and is not read or closed here.
        entity = new InputStreamEntity(stream, ContentType.APPLICATION_OCTET_STREAM);
        return this;
    }
    //endregion

    //region Multipart file data
    public ITOMHttpRequest addMultipartFileData(NVPair[] fileData, String contentType){
        // Each pair adds one part: the name is the field and the value is a file path, with the
        // file name taken from that path, e.g. ("upload", "/tmp/a.zip") gives field upload and
        // file name a.zip. Every part shares one content type.
        bodyType = BodyType.MULTIPART;
        for(NVPair pair : fileData) {
            String fieldName = pair.getName();
            File file = new File(pair.getValue());
            multipartBuilder.addPart(fieldName, new FileBody(file, ContentType.create(contentType), file.getName()));
        }
        return this;
    }

    /**
     * Add a file part for multipart request
     * @param fieldName name of the file field
     * @param file file to upload
     * @param fileName name of the file to upload (Can be empty)
     * @param contentType Content type (application/zip)
     * @param boundary the boundary (Can be left as null)
     * @return ITOMHttpRequest
     */
    public ITOMHttpRequest addMultipartFileData(String fieldName, File file, String fileName, String contentType, String boundary){
        bodyType = BodyType.MULTIPART;
        // A null boundary leaves the builder's current boundary in place; a non-null one applies
        // to the whole multipart body, not just this part.
        if (boundary != null) {
            multipartBuilder.setBoundary(boundary);
        }
        multipartBuilder.addPart(fieldName, new FileBody(file, ContentType.create(contentType), fileName));
        return this;
    }
    //endregion

    //endregion

    //region GETTERs & SETTERs
    //Headers
    public Map<String, String> getHeaders(){
        // Returns the live map, so changes made by a caller change the request itself.
        return headers;
    }

    //Query Params
    public Map<String, String> getQueryParams(){
        return queryParams;
    }

    //Cookies
    public List<ITOMCookie> getCookies(){
        return cookies;
    }

    //Base URL
    public String getUrl() {
        return url;
    }

    //Context
    public String getContext() {
        return context;
    }

    //Encoding Charset
    public Charset getEncodingCharset() {
        return encodingCharset;
    }

    //QueryString
    public String getQueryString() {
        return queryString;
    }

    public String getTargetHost() {
        // URI.create throws IllegalArgumentException for a malformed URL and NullPointerException
        // when no URL is set.
        return URI.create(this.url).getHost();
    }

    public int getTargetPort() {
        return URI.create(this.url).getPort();
    }

    public String getMethod() {
        return method.name();
    }

    HttpEntity getBody(){
        // Non-entity branches build a new entity on each call; the ENTITY branch returns the
        // single stored stream entity every time.
        LOGGER.log(Level.FINE, "ITOMHttpRequest.getBody() :: Request URI : {0}, bodyType : {1}", new Object[]{url, bodyType});
        if(bodyType == BodyType.ENTITY){
            return entity;
        }
        if(bodyType == BodyType.FORM_URL_ENCODED){
            // A raw string body takes precedence over accumulated formData pairs.
            if(body != null){
                return new StringEntity(body, ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), encodingCharset));
            }
            return new UrlEncodedFormEntity(formData, encodingCharset);
        }
        if(bodyType == BodyType.JSON){
            return new StringEntity(body, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), encodingCharset));
        }
        if(bodyType == BodyType.XML){
            return new StringEntity(body, ContentType.create(ContentType.APPLICATION_XML.getMimeType(), encodingCharset));
        }
        if(bodyType == BodyType.MULTIPART){
            // Content type, charset and LEGACY mode are applied at build time, so a charset set
            // after adding parts still takes effect.
            multipartBuilder.setContentType(ContentType.create(ContentType.MULTIPART_FORM_DATA.getMimeType(), encodingCharset));
            multipartBuilder.setCharset(encodingCharset);
            multipartBuilder.setMode(HttpMultipartMode.LEGACY);
            return multipartBuilder.build();
        }
        // Reached when bodyType is null, giving a form entity built from formData, which is empty
        // if nothing was added.
        return new UrlEncodedFormEntity(formData, encodingCharset); //default
    }

    public NVPair getAuthCredentials() {
        return authCredentials;
    }

    boolean isDefaultConfigModified(){
        return isDefaultConfigModified;
    }

    RequestConfig getRequestConfig() {
        // Builds a new config on each call, so setters called afterwards affect only later builds.
        return configBuilder.build();
    }
    //endregion

    @Override
    public String toString() {
        // Cookies, credentials and body data are left out of this text.
        final StringBuilder sb = new StringBuilder();
        sb.append("ITOMHttpRequest{");
        sb.append("method=").append(method);
        sb.append(", url='").append(url).append('\'');
        sb.append(", queryString='").append(queryString).append('\'');
        sb.append(", params=").append(queryParams);
        sb.append(", headers=").append(headers);
        sb.append(", context='").append(context).append('\'');
        sb.append(", bodyType=").append(bodyType);
        sb.append('}');
        return sb.toString();
    }
}
