// Stand-in for the game's server (portal.example and games.example): one HttpsServer answering every
// endpoint the app calls, its answers computed from the request and from users, receipts, takeover codes
// and mails kept in memory. Tests set its public fields to make it send notices.
package com.veldevo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer implements HttpHandler
{
	// パス (portal.example)
	public static final String AUTH = "/android/auth3", PACKAGE_LIST = "/android/package_list",
			TAKEOVER = "/android/takeover_device", CHECK_RECEIPT = "/android/check_receipt",
			ISSUE_CODE = "/android/takeover/issue_code", CHECK_CODE = "/android/takeover/check_code",
			CONVERT = "/android/takeover/convert", WEB_TOKEN = "/android/n_ps/regist_webtoken";
	// パス (games.example)
	private static final String GAME = "/smartpass/android/crossword/";
	public static final String INDEX = GAME + "index.php", RANK = GAME + "rank.php", NEW_PROBLEM = GAME + "new_problem.php",
			GP = GAME + "gp.php", PRIZE_INFO = GAME + "prize_info.php", PRIZE_SHOW = GAME + "prize_show.php",
			PRIZE_ENTRY = GAME + "prize_entry.php";
	public static final String UNKNOWN_CARRIER = "ご利用のキャリアには対応しておりません。";
	private static final String KEY = "com.veldevo.server.https";	// JVM全体で1つのHttpsServer

	/** ユーザー (uid から引く。引き継ぎ後は複数の uid が同じユーザーを指す) */
	public static class User
	{
		public final long id;
		public String name, mail = "";
		public int points;
		public boolean member, nameRegistered, entered;
		int loginDays, rankPoint, clears;
		boolean ranked;
		String lastLogin = "";
		User( long id ) { this.id = id; name = "ゲスト" + id; }
	}

	private static final class Code
	{
		final String aUid, pass;
		int state;		// 0:有効 3:無効(再発行済み) 10:引き継ぎ済み
		Code( String aUid, String pass ) { this.aUid = aUid; this.pass = pass; }
	}

	// お知らせ類 (テストが設定する)
	public volatile String newsTitle, newsMessage;
	public volatile int updateKind;								// 0:なし 1:強制 2:任意
	public volatile String updateMessage, updateUrl, updateCancelMessage;
	public volatile int subscriptionPaymentState;
	public volatile String maintenanceMessage, maintenanceUrl;	// message が null 以外でメンテナンス(result -4)
	public volatile String refusalMessage;						// null 以外で status -1
	public volatile boolean tokenRefusing, prizeOffered;
	public volatile String prizeTitle, prizeBody;
	public volatile int problemPacks;							// サーバーの問題パック数 (ID 1..n)
	public volatile String lastToken;							// 最後に発行したWebトークン
	public final Set<String> unreachable = ConcurrentHashMap.newKeySet();	// HTTP 500 を返すパス
	public final Set<String> truncated = ConcurrentHashMap.newKeySet();	// 本文の半分で切断するパス
	public final List<String> packages = new CopyOnWriteArrayList<>(), tips = new CopyOnWriteArrayList<>();

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> receipts = new HashMap<>();	// レシートキー -> 持ち主 uid ("" なら未定)
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, String> sids = new HashMap<>();		// sid -> "carrier:uid"
	private final Map<String, List<Map<String, String>>> log = new HashMap<>();
	private final Random random = new Random();
	private long nextId;

	private static GameServer s_server;

	/** 1つのJVMで1度だけ起動する (Robolectric のサンドボックス毎のクラスローダーでは待ち受けを引き継ぐ。別のサンドボックスに取られていれば取り戻す) */
	public static synchronized GameServer start()
	{
		if( s_server != null && System.getProperties().get( KEY + ".handler" ) == s_server ) return s_server;
		GameServer g = s_server != null ? s_server : new GameServer();
		g.reset();
		try {
			HttpServer hs = (HttpServer)System.getProperties().get( KEY );
			if( hs != null ) {
				hs.removeContext( "/" );
			} else {
				char[] pass = System.getProperty( "test.keystore.pass", "" ).toCharArray();
				KeyStore ks = KeyStore.getInstance( "PKCS12" );
				try( InputStream in = new FileInputStream( System.getProperty( "test.keystore" ) ) ) { ks.load( in, pass ); }
				KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
				kmf.init( ks, pass );
				SSLContext ssl = SSLContext.getInstance( "TLS" );
				ssl.init( kmf.getKeyManagers(), null, null );
				HttpsServer https = HttpsServer.create( new InetSocketAddress( InetAddress.getByName( System.getProperty( "test.host.ip", "127.0.0.1" ) ), 443 ), 0 );
				https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
				https.setExecutor( Executors.newFixedThreadPool( 4, r -> { Thread t = new Thread( r, "GameServer" ); t.setDaemon( true ); return t; } ) );
				https.start();
				System.getProperties().put( KEY, hs = https );
			}
			hs.createContext( "/", g );
			System.getProperties().put( KEY + ".handler", g );
		} catch( Exception e ) {
			throw new IllegalStateException( "GameServer start failed", e );
		}
		return s_server = g;
	}

	/** お知らせ類とメモリ上のデータを既定に戻す */
	public synchronized void reset()
	{
		newsTitle = newsMessage = "";
		updateKind = 0;
		updateMessage = updateUrl = updateCancelMessage = "";
		subscriptionPaymentState = 0;
		maintenanceMessage = refusalMessage = null;
		maintenanceUrl = "";
		tokenRefusing = prizeOffered = false;
		prizeTitle = "今月の賞金";
		prizeBody = "クロスワードを解いてポイントを貯めよう！";
		problemPacks = 30;
		lastToken = null;
		unreachable.clear();
		truncated.clear();
		packages.clear();
		packages.addAll( Arrays.asList( "com.veldevo.crossword", "com.veldevo.numberplace" ) );
		tips.clear();
		users.clear(); receipts.clear(); codes.clear(); sids.clear(); log.clear();
		nextId = 10000001;
	}

	// ---- テスト用の操作 ----
	public synchronized User user( String uid )
	{
		User u = users.get( uid );
		if( u == null ) users.put( uid, u = new User( nextId++ ) );
		return u;
	}
	public synchronized void addMember( String uid ) { user( uid ).member = true; }
	public synchronized void setPoints( String uid, int points ) { user( uid ).points = points; }
	/** 有効なレシート (JSON なら purchaseToken で照合)。owner が null なら最初に使った端末のものになる */
	public synchronized void addReceipt( String receipt, String owner ) { receipts.put( key( receipt ), owner == null ? "" : owner ); }
	public synchronized String receiptOwner( String receipt ) { return receipts.get( key( receipt ) ); }
	/** アプリと同じ符号化(SHA-256)でパスワードを保存し、引き継ぎコードを発行する */
	public synchronized String issueCode( String aUid, String password ) { return newCode( aUid, sha256( password ) ); }
	/** パス毎の受信パラメータ (form と json= の中身、ヘッダーのキャリアID) */
	public synchronized List<Map<String, String>> requests( String path )
	{
		return new ArrayList<>( log.getOrDefault( path, Collections.emptyList() ) );
	}

	@Override
	public void handle( HttpExchange ex )
	{
		int code = 200;
		String type = "application/json", body;
		boolean cut = false;
		try {
			String path = ex.getRequestURI().getPath();
			cut = truncated.contains( path );
			Map<String, String> p = new LinkedHashMap<>();
			parse( ex.getRequestURI().getRawQuery(), p );
			parse( new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ), p );
			JSONObject j = p.containsKey( "json" ) ? new JSONObject( p.get( "json" ) ) : new JSONObject();
			String hc = ex.getRequestHeaders().getFirst( "X-OTHETEBU-CARRIER-ID" );
			Map<String, String> entry = new LinkedHashMap<>( p );
			for( Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); entry.put( k, String.valueOf( j.get( k ) ) ); }
			if( hc != null ) entry.put( "X-OTHETEBU-CARRIER-ID", hc );
			int hcarrier = toInt( hc );
			synchronized( this ) {
				log.computeIfAbsent( path, k -> new ArrayList<>() ).add( entry );
				if( unreachable.contains( path ) ) {
					code = 500;
					body = "";
				} else switch( path ) {
					case AUTH: body = auth( p, hcarrier ); break;
					case PACKAGE_LIST: body = new JSONObject().put( "packageList", new JSONArray( packages ) ).toString(); break;
					case TAKEOVER: body = takeoverDevice( j ); break;
					case CHECK_RECEIPT: body = checkReceipt( j ); break;
					case ISSUE_CODE: body = issueCode( j ); break;
					case CHECK_CODE: body = checkCode( j, false ); break;
					case CONVERT: body = checkCode( j, true ); break;
					case WEB_TOKEN: body = webToken( j ); break;
					case RANK: type = "text/plain"; body = rank( p ); break;
					case NEW_PROBLEM: type = "text/plain"; body = "1,\n" + newProblems( p.get( "get_data" ) ); break;
					case GP: body = gp( p ); break;
					case PRIZE_INFO: body = prizeInfo( j ); break;
					case PRIZE_ENTRY: body = prizeEntry( j ); break;
					case PRIZE_SHOW: type = "text/html"; body = prizeShow( j ); break;
					case INDEX: type = "text/html"; body = index( p ); break;
					default: code = 404; body = "";
				}
			}
		} catch( Exception e ) {
			code = 500;
			body = "";
		}
		try {
			byte[] b = body.getBytes( StandardCharsets.UTF_8 );
			ex.getResponseHeaders().set( "Content-Type", type + "; charset=UTF-8" );
			ex.sendResponseHeaders( code, b.length == 0 ? -1 : b.length );
			if( b.length > 0 ) ex.getResponseBody().write( b, 0, cut ? b.length / 2 : b.length );
		} catch( Exception e ) {
			// 切断済み
		} finally {
			ex.close();
		}
	}

	// ---- 認証 ----
	private String auth( Map<String, String> p, int hcarrier ) throws Exception
	{
		JSONObject r = new JSONObject().put( "error", 0 ).put( "maintenance_url", "" );
		if( maintenanceMessage != null ) {
			return r.put( "result", -4 ).put( "status", 0 ).put( "message", maintenanceMessage )
					.put( "maintenance_url", maintenanceUrl == null ? "" : maintenanceUrl ).toString();
		}
		int carrier = p.containsKey( "carrier" ) ? toInt( p.get( "carrier" ) ) : hcarrier;
		String uid = p.getOrDefault( "uid", "" );
		if( uid.isEmpty() ) uid = p.getOrDefault( "uuid", "" );
		r.put( "result", 2 );
		if( refusalMessage != null || ( carrier != 0 && carrier != 20 && carrier != 21 && carrier != 23 ) ) {
			return r.put( "status", -1 ).put( "message", refusalMessage != null ? refusalMessage : UNKNOWN_CARRIER ).toString();
		}
		// 有効なレシート: 受け入れ(1)か持ち主未定なら持ち主のデータ、拒否(2)なら自分のデータで会員
		boolean paid = false;
		String receipt = p.getOrDefault( "carrier_key", "" );
		if( carrier == 23 && !receipt.isEmpty() && receipts.containsKey( key( receipt ) ) ) {
			String owner = receipts.get( key( receipt ) );
			if( owner.isEmpty() || toInt( p.get( "receipt_takeover" ) ) == 2 ) receipts.put( key( receipt ), uid );
			else uid = owner;
			paid = true;
		}
		User u = user( uid );
		boolean member = paid || u.member;
		r.put( "status", member ? 1 : 0 ).put( "message", "" ).put( "uid", uid ).put( "user_id", u.id )
				.put( "carrier", member && !paid && carrier != 0 ? carrier : 23 ).put( "course", member ? 1 : 0 ).put( "paid", paid )
				.put( "update", new JSONObject().put( "kind", updateKind ).put( "message", updateMessage ).put( "url", updateUrl ).put( "cancel_message", updateCancelMessage ) )
				.put( "tips", new JSONArray( tips ) ).put( "subscription_payment_state", subscriptionPaymentState );
		if( !newsTitle.isEmpty() || !newsMessage.isEmpty() ) r.put( "news", new JSONObject().put( "title", newsTitle ).put( "message", newsMessage ) );
		if( !member && ( carrier == 20 || carrier == 21 ) ) {
			String sid = hex( 16 );
			sids.put( sid, carrier + ":" + uid );
			r.put( "web_auth", new JSONObject().put( "carrier", carrier ).put( "uid", uid ).put( "sid", sid ) );
		}
		if( member ) {
			String today = LocalDate.now().toString();
			if( !today.equals( u.lastLogin ) ) { u.lastLogin = today; u.loginDays++; }
			int d = u.loginDays;
			r.put( "login_bonus_daycnt", d ).put( "login_bonus_point", bonus( d ) ).put( "login_bonus_is_bonus", d % 7 == 0 ? 1 : 0 )
					.put( "login_bonus_n_point", bonus( d + 1 ) ).put( "login_bonus_n_daycnt", d + 1 );
		}
		return r.toString();
	}

	private static int bonus( int day ) { return day % 7 == 0 ? 50 : 10; }	// 7日毎に特別ボーナス

	// ---- レシート ----
	private String takeoverDevice( JSONObject j ) throws Exception
	{
		String k = key( j.optString( "receipt" ) );
		if( !receipts.containsKey( k ) ) return new JSONObject().put( "status", 2 ).put( "uuid", "" ).toString();
		if( receipts.get( k ).isEmpty() ) receipts.put( k, j.optString( "uid" ) );
		return new JSONObject().put( "status", 1 ).put( "uuid", receipts.get( k ) ).toString();
	}

	private String checkReceipt( JSONObject j ) throws Exception
	{
		String uid = j.optString( "uid" ), k = key( j.optString( "receipt" ) ), owner = receipts.get( k );
		JSONObject r = new JSONObject().put( "ret", 1 ).put( "status", 0 );
		if( owner == null ) return r.toString();
		if( owner.isEmpty() ) { receipts.put( k, uid ); return r.toString(); }
		User now = user( uid ), change = user( owner );
		if( now == change ) return r.toString();
		return r.put( "status", 1 ).put( "now_user_id", now.id ).put( "now_user_gp", now.points ).put( "now_user_name", now.name )
				.put( "change_user_id", change.id ).put( "change_user_gp", change.points ).put( "change_user_name", change.name ).toString();
	}

	// ---- 引き継ぎコード ----
	private String newCode( String aUid, String pass )
	{
		for( Code c : codes.values() ) if( c.aUid.equals( aUid ) && c.state == 0 ) c.state = 3;	// 再発行で以前のコードは無効
		String code;
		do { code = String.valueOf( 100000000 + random.nextInt( 900000000 ) ); } while( codes.containsKey( code ) );
		codes.put( code, new Code( aUid, pass ) );
		return code;
	}

	private String issueCode( JSONObject j ) throws Exception
	{
		String aUid = j.optString( "a_uid" ), pass = j.optString( "pass" );
		if( aUid.isEmpty() || pass.isEmpty() ) return new JSONObject().put( "ret", 0 ).put( "code", "" ).toString();
		return new JSONObject().put( "ret", 1 ).put( "code", newCode( aUid, pass ) ).toString();
	}

	/** 確認と変換: error 1 コード違い, 2 パスワード違い, 3 無効, 5 同じデータ, 10 引き継ぎ済み */
	private String checkCode( JSONObject j, boolean convert ) throws Exception
	{
		String aUid = j.optString( "a_uid" );
		Code c = codes.get( j.optString( "code" ) );
		int error = c == null ? 1 : c.state != 0 ? c.state : !c.pass.equals( j.optString( "pass" ) ) ? 2
				: user( c.aUid ) == user( aUid ) ? 5 : 0;
		if( error != 0 ) return new JSONObject().put( "ret", 0 ).put( "error", error ).toString();
		User before = user( aUid ), after = user( c.aUid );
		if( !convert ) {
			return new JSONObject().put( "ret", 1 ).put( "after_user_id", after.id ).put( "after_gp", after.points ).put( "after_name", after.name )
					.put( "before_user_id", before.id ).put( "before_gp", before.points ).put( "before_name", before.name ).toString();
		}
		users.put( aUid, after );	// 端末をコードのユーザーへ
		c.state = 10;
		String k = key( j.optString( "receipt" ) );
		if( receipts.containsKey( k ) ) receipts.put( k, aUid );
		return new JSONObject().put( "ret", 1 ).toString();
	}

	// ---- Webトークン ----
	private String webToken( JSONObject j ) throws Exception
	{
		String sid = j.optString( "sid" ), v = sids.get( sid );
		if( tokenRefusing || v == null || !v.equals( j.optString( "carrier" ) + ":" + j.optString( "uid" ) ) ) {
			return new JSONObject().put( "status", 0 ).put( "error_msg", "invalid sid" ).put( "token", "" ).toString();
		}
		sids.remove( sid );
		lastToken = hex( 16 );
		return new JSONObject().put( "status", 1 ).put( "error_msg", "" ).put( "token", lastToken ).toString();
	}

	// ---- ランキングと問題 ----
	private String rank( Map<String, String> p )
	{
		User u = user( p.getOrDefault( "uid", "" ) );
		int[] have = ints( p.get( "get_data" ) ), clear = ints( p.get( "get_clear" ) ), time = ints( p.get( "get_time" ) ), flag = ints( p.get( "get_answer" ) );
		int[] pt = new int[3], play = new int[3], cl = new int[3], tsum = new int[3];
		for( int id : have ) play[level( id )]++;
		for( int i = 0; i < clear.length; i++ ) {
			int lv = level( clear[i] );
			cl[lv]++;
			if( i < time.length ) tsum[lv] += time[i];
			if( i < flag.length && flag[i] == 1 ) pt[lv] += ( lv + 1 ) * 10;	// 初級10 中級20 上級30
		}
		u.rankPoint = pt[0] + pt[1] + pt[2];
		u.clears = cl[0] + cl[1] + cl[2];
		u.ranked = true;
		int rank = 1, ranked = 0, clearUsers = 0;
		for( User o : new HashSet<>( users.values() ) ) {
			if( !o.ranked ) continue;
			ranked++;
			if( o.rankPoint > u.rankPoint ) rank++;
			if( o.clears > 0 ) clearUsers++;
		}
		StringBuilder sb = new StringBuilder( "1,\n" + u.rankPoint + ",\n" + rank + ",\n" + ranked + ",\n" + u.clears + ",\n" + clearUsers );
		for( int lv = 0; lv < 3; lv++ ) {
			sb.append( ",\n" ).append( pt[lv] ).append( ",\n" ).append( play[lv] ).append( ",\n" ).append( cl[lv] )
					.append( ",\n" ).append( String.format( Locale.US, "%.2f", play[lv] == 0 ? 0.0 : 100.0 * cl[lv] / play[lv] ) )
					.append( ",\n" ).append( cl[lv] == 0 ? 0 : tsum[lv] / cl[lv] );
		}
		return sb.toString();
	}

	private static int level( int packId ) { return Math.floorMod( packId - 1, 3 ); }	// 0:初級 1:中級 2:上級

	private int newProblems( String getData )
	{
		Set<Integer> have = new HashSet<>();
		for( int id : ints( getData ) ) have.add( id );
		int n = 0;
		for( int id = 1; id <= problemPacks; id++ ) if( !have.contains( id ) ) n++;
		return n;
	}

	private String gp( Map<String, String> p ) throws Exception
	{
		String uid = p.getOrDefault( "uid", "" );
		if( uid.isEmpty() ) return new JSONObject().put( "result", 0 ).put( "point", 0 ).toString();
		return new JSONObject().put( "result", 1 ).put( "point", user( uid ).points ).toString();
	}

	// ---- 賞金 ----
	private static String uidOf( JSONObject j ) { return j.optString( "uid", j.optString( "openid" ) ); }

	private String prizeInfo( JSONObject j ) throws Exception
	{
		User u = user( uidOf( j ) );
		LocalDate today = LocalDate.now();
		return new JSONObject().put( "flag", prizeOffered ? ( u.entered ? 2 : 1 ) : 0 ).put( "title", enc( prizeTitle ) ).put( "body", enc( prizeBody ) )
				.put( "entry_url", enc( "https://games.example" + PRIZE_ENTRY ) ).put( "tournament_type", 2 )
				.put( "start_at", enc( today.withDayOfMonth( 1 ) + " 00:00:00" ) ).put( "end_at", enc( today.withDayOfMonth( today.lengthOfMonth() ) + " 23:59:59" ) )
				.put( "mail", enc( u.mail ) ).put( "force_name_change", u.nameRegistered ? 0 : 1 ).toString();
	}

	/** ret 1 成功, 2 メールアドレス不正 */
	private String prizeEntry( JSONObject j ) throws Exception
	{
		User u = user( uidOf( j ) );
		boolean mail = j.optInt( "regist_mail" ) == 1;
		if( mail && !j.optString( "gmail" ).contains( "@" ) ) return new JSONObject().put( "ret", 2 ).toString();
		if( mail ) u.mail = j.optString( "gmail" );
		if( j.optInt( "regist_name" ) == 1 ) { u.name = j.optString( "name" ); u.nameRegistered = true; }
		u.entered = true;
		return new JSONObject().put( "ret", 1 ).toString();
	}

	private String prizeShow( JSONObject j )
	{
		User u = user( uidOf( j ) );
		return page( h( prizeTitle ), "<p>" + h( prizeBody ) + "</p><p>" + ( u.entered ? "エントリー済み: " + h( u.name ) + " " + h( u.mail ) : "未エントリー" ) + "</p>" );
	}

	private String index( Map<String, String> p )
	{
		User u = user( p.getOrDefault( "getUID", "" ) );
		return page( "クロスワード", "<p>" + h( u.name ) + " (" + u.id + ") " + u.points + "pt</p><p>carrier " + h( p.getOrDefault( "carrierID", "" ) ) + "</p>" );
	}

	private static String page( String title, String body )
	{
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	// ---- 補助 ----
	private static void parse( String s, Map<String, String> m )
	{
		if( s == null ) return;
		for( String kv : s.split( "&" ) ) {
			if( kv.isEmpty() ) continue;
			int i = kv.indexOf( '=' );
			m.put( dec( i < 0 ? kv : kv.substring( 0, i ) ), i < 0 ? "" : dec( kv.substring( i + 1 ) ) );
		}
	}

	private static String dec( String s ) { try { return URLDecoder.decode( s, "UTF-8" ); } catch( Exception e ) { return s; } }
	private static String enc( String s ) { try { return URLEncoder.encode( s == null ? "" : s, "UTF-8" ); } catch( Exception e ) { return ""; } }
	private static String h( String s ) { return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ); }
	private static int toInt( String s ) { try { return Integer.parseInt( s.trim() ); } catch( Exception e ) { return 0; } }

	/** "1,2,3," 形式の数値リスト */
	private static int[] ints( String s )
	{
		if( s == null ) return new int[0];
		return Arrays.stream( s.split( "," ) ).map( String::trim ).filter( t -> t.matches( "-?\\d+" ) ).mapToInt( Integer::parseInt ).toArray();
	}

	/** レシートの照合キー: 購入情報JSONなら purchaseToken、それ以外は文字列そのもの */
	private static String key( String receipt )
	{
		try {
			String t = new JSONObject( receipt ).optString( "purchaseToken" );
			if( !t.isEmpty() ) return t;
		} catch( Exception e ) {
			// JSONではない
		}
		return receipt;
	}

	private String hex( int bytes )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < bytes; i++ ) sb.append( String.format( "%02x", random.nextInt( 256 ) ) );
		return sb.toString();
	}

	private static String sha256( String s )
	{
		try {
			StringBuilder sb = new StringBuilder();
			for( byte b : MessageDigest.getInstance( "SHA-256" ).digest( s.getBytes( StandardCharsets.UTF_8 ) ) ) sb.append( String.format( "%02x", b & 0xff ) );
			return sb.toString();
		} catch( Exception e ) {
			throw new IllegalStateException( e );
		}
	}
}
