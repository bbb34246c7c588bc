/*
 * Runs the client protocol over HTTP, with one POST request for each packet exchange. open
 * performs the login: it sends a handshake, copies the server's ack into the shared Context, then
 * sends the credentials. On a success code it records the connection id, the account id, the CSRF
 * token and the cookies, and sets isLogin. Every send opens a fresh HttpURLConnection through
 * writer and newIO, writes the encoded packet, then reads the reply through reader on that same
 * connection, so writer must come before reader. Before login, requests go to the authorize
 * endpoint; after login they go to the packet endpoint with cookie and account headers.
 */
package kd.bos.flydb.jdbc.client.transfer.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.flydb.jdbc.Configuration;
import kd.bos.flydb.jdbc.client.Context;
import kd.bos.flydb.jdbc.client.bean.SequenceInt;
import kd.bos.flydb.jdbc.client.context.BaseContext;
import kd.bos.flydb.jdbc.client.transfer.Channel;
import kd.bos.flydb.jdbc.client.transfer.Reader;
import kd.bos.flydb.jdbc.client.transfer.Writer;
import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;
import kd.bos.flydb.jdbc.exception.ErrorCode;
import kd.bos.flydb.jdbc.exception.Exceptions;
import kd.bos.flydb.jdbc.exception.ServerSideException;
import kd.bos.flydb.jdbc.packet.ClientPacket;
import kd.bos.flydb.jdbc.packet.client.ClientSendHandShakePacket;
import kd.bos.flydb.jdbc.packet.client.HandShakeResponsePacket;
import kd.bos.flydb.jdbc.packet.common.ServerCharset;
import kd.bos.flydb.jdbc.packet.server.ErrorResponsePacket;
import kd.bos.flydb.jdbc.packet.server.HandShakeAckPacket;
import kd.bos.flydb.jdbc.packet.server.LoginResponsePacket;

public class HttpChannel implements Channel {

    private final Configuration configuration;

    private OutputStream outputStream;

    /**
     * Replaced on every newIO call, so reader and close act only on the most recent request.
     */
    private HttpURLConnection connection;

    private CookieManager cookieManager;
    /**
     * Taken from a header of the login reply. Once it is non-null, newIO adds it to every later
     * request.
     */
    private String csrf;
    private Context context;

    private String accountId;

    /**
     * Chooses the endpoint in newIO. It is set to true only after a success code in open, and this
     * class never clears it.
     */
    private final AtomicBoolean isLogin = new AtomicBoolean(false);

    private final URI domainURI;

    public HttpChannel(Configuration configuration, Context context) throws IOException {
        this.configuration = configuration;
        this.context = context;
        this.cookieManager = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        try {
            // Parsed once because the cookie manager stores and looks up cookies by URI. A
            // malformed domain URL makes construction fail with an IOException.
            domainURI = new URI(configuration.getDomainUrl());
        } catch (URISyntaxException e) {
            throw new IOException("Client save cookie fail, " + e.getMessage());
        }
    }


    @Override
    public void open() throws IOException, ServerSideException {
        ReadableByteBuf handShakeAckBuf = send(new ClientSendHandShakePacket());
        // A leading 0xff byte marks an error reply; any other first byte is decoded as a handshake
        // ack.
        if(handShakeAckBuf.getByte() == (byte)0xff){
            //error
            throw new RuntimeException(ErrorResponsePacket.decodeWithSkip(handShakeAckBuf).getMessage());
        }
        HandShakeAckPacket handShakeAck = HandShakeAckPacket.decode(handShakeAckBuf);
        byte exchangeCharset = decideLanguage(handShakeAck);
        // Must run before the credentials packet is built, because send encodes that packet with
        // this context.
        context = initContext(context, configuration, handShakeAck);
        ReadableByteBuf handShakeResponseBuf = send(new HandShakeResponsePacket(configuration.getUser(),
                configuration.getPassword(), configuration.getAccount(),
                configuration.getDatabase(),configuration.getSchema(), exchangeCharset,
                handShakeAck.getSalt(),
                handShakeAck.getSequenceId()));
        // Read after send returns, so connection is the login request. If the header is absent the
        // token stays null and no token header is added later.
        this.csrf = connection.getHeaderField("kd-csrf-token");
        byte responseCode = handShakeResponseBuf.readByte();
        // The mask maps the byte to 0..255, so a byte of -1 becomes 255 and takes the error
        // branch, and 1 takes the success branch. Any other value leaves isLogin false without
        // throwing.
        switch (responseCode & 0xff) {
            case 1:
                LoginResponsePacket okResponsePacket = LoginResponsePacket.decode(handShakeResponseBuf);
                context.setServerStatus(okResponsePacket.getServerStatus());
                ((BaseContext)context).setConnectionId(okResponsePacket.getConnectionId());
                this.accountId = okResponsePacket.getAccountId();
                ((BaseContext)context).setAccountId(accountId);
                // Saves the login reply's Set-Cookie headers so that getCookieValue can send them
                // with later requests.
                handleSetCookies(connection);
                isLogin.set(true);
                break;
            case 255:
                throw Exceptions.newServerSideException(ErrorResponsePacket.decode(handShakeResponseBuf));
            default:
                break;
        }
    }

    /**
     * Copies the ack's status, server version, salt and charset into the same context object and
     * returns it. The charset is looked up from the ack's id through ServerCharset.
     */
    private Context initContext(Context context, Configuration configuration, HandShakeAckPacket handShakeAck){
        context.setServerStatus(handShakeAck.getServerStatus());
        ((BaseContext)context).setConfiguration(configuration);
        ((BaseContext)context).setServerVersion(handShakeAck.getServerVersion());
        ((BaseContext)context).setSalt(handShakeAck.getSalt());
        ((BaseContext)context).setCharset(ServerCharset.getCharsetById(handShakeAck.getCharsetId()));
        return context;
    }

    /**
     * Adopts the server's charset id unchanged as the exchange charset.
     */
    private byte decideLanguage(HandShakeAckPacket handShakeAck){
        return handShakeAck.getCharsetId();
    }

    /**
     * Performs one round trip. The writer is closed before the reader opens, so the request body
     * is finished before the response is requested. Each side gets its own new SequenceInt.
     */
    private ReadableByteBuf send(ClientPacket clientPacket) throws IOException {
        try (Writer writer = writer(new SequenceInt())) {
            clientPacket.encode(writer, context);
        }
        try (Reader reader = reader(new SequenceInt())) {
            return reader.readPacket(true);
        }
    }

    private void handleSetCookies(HttpURLConnection conn) throws IOException {
        cookieManager.put(domainURI, conn.getHeaderFields());
    }

    private String getCookieValue() throws IOException {
        if(cookieManager == null){
            return null;
        }
        // A fresh, empty request-header map is passed, so only cookies stored for domainURI are
        // returned, under the "Cookie" key, and they are joined with ';'.
        final Map<String, List<String>> cookieMap = cookieManager.get(domainURI, new HashMap<>());
        final List<String> cookies = cookieMap.get("Cookie");
        return String.join(";",cookies);
    }

    @Override
    public Reader reader(SequenceInt sequenceInt) throws IOException {
        // getResponseCode sends the request if it has not been sent and waits for the reply. Only
        // 200 is accepted; any other status becomes a server-unavailable IOException. Cookies from
        // each accepted reply are stored.
        if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
            handleSetCookies(connection);
            return new HttpPacketReader(connection.getInputStream(), sequenceInt);
        } else {
            throw Exceptions.newIOException(ErrorCode.ClientError_ServerUnavailable);
        }
    }

    @Override
    public Writer writer(SequenceInt sequenceInt) throws IOException {
        // Each call replaces connection and outputStream with a new request's.
        newIO();
        return new HttpPacketWriter(outputStream, sequenceInt, configuration.getMaxAllowedPacket());
    }

    @Override
    public void close() throws IOException {
        // Needs at least one prior send, because connection is assigned only in newIO.
        this.connection.disconnect();
        if(this.outputStream != null){
            this.outputStream.close();
        }
    }

    private void newIO() throws IOException {
        if(isLogin.get()){
            // Used after login: session identity travels in the Cookie and accountId headers
            // below.
            URL url = new URL(configuration.getDomainUrl() + "/flyweb/handlePacket.do");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", getCookieValue());
            connection.setRequestProperty("kd-transfer-encoding", "original");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("accountId", accountId);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(configuration.getConnectTimeout());
            this.connection = connection;
        }else{
            // Used before login, with no session headers yet.
            URL url = new URL(configuration.getDomainUrl() + "/flyweb/authorize.do");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("kd-transfer-encoding", "original");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(configuration.getConnectTimeout());
            this.connection = connection;
        }
        if(this.csrf != null){
            this.connection.setRequestProperty("kd-csrf-token", csrf);
        }
        // getOutputStream connects, so all request properties, including the CSRF token, must be
        // set before this line.
        this.outputStream = this.connection.getOutputStream();
    }
}
