/*
 * Sends the user to a registration web page through a small state machine that the caller polls,
 * first trying to fetch a token from a server and otherwise falling back to a page without one.
 * initialize stores the URL templates and the jump listener. setupTokenCreateConnection reads the
 * carrier values from the shared BsTableGamesAuth3 instance and either starts a BsHttp request or
 * goes straight to the jump state. The caller then calls updateProcess repeatedly until it returns
 * true, and each call moves mProcessState on by at most one step.
 */
package com.veldevo.crossword;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLEncoder;

import org.json.JSONObject;

///////////////////////////////////////////////
//
// Web版キャリア認証管理
//
public class WebCarrierAuthManager
{
    /**
     * Returns the single eagerly created instance, so every caller shares the URLs, the token and
     * the process state.
     */
    public static WebCarrierAuthManager get() { return self; }
    
    /**
     * Must run before setupTokenCreateConnection. Both jump URLs are String.format templates: the
     * first is filled with UID, carrier ID and token, the second with UID and carrier ID only.
     */
    public void initialize(String web_token_regist_url, String web_jump_regist_url, String web_jump_regist_without_cid_url, SiteJumpListener site_jump_listener)
    {
        mWebTokenRegistUrl = web_token_regist_url;
        mWebJumpRegistUrl = web_jump_regist_url;
        
        // トークンを取得できなかったときのジャンプ先URL
        mWebJumpRegistWithoutTokenUrl = web_jump_regist_without_cid_url;
        
        mSiteJumpListener = site_jump_listener;
    }

    // 接続開始
    public boolean setupTokenCreateConnection(Runnable web_token_regist_finish_cb)
    {
        // Stored before any early return, so even a call that returns false replaces the previous
        // callback; only the request path ever runs it, never carrier 20.
        onWebTokenRegistFinish = web_token_regist_finish_cb;
        
        BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
        int web_carrier = auth.getWebAuthCarrierID();
        String uid = auth.getWebAuthCarrierUID();
        String sid = auth.getWebAuthCarrierSID();
        // キャリアIDが21でも20でもない(おかしい値が入っている)のでNG
        if(web_carrier != 21 && web_carrier != 20) return false;

        // キャリアIDが20の場合はトークンを取得せずにそのままサイトへジャンプ
        if(web_carrier == 20)
        {
            // Carrier 20 makes no request and never runs the finish callback; the next
            // updateProcess jumps at once, and siteJumpRegistWithToken gives this carrier an empty
            // token.
            mProcessState = ProcessState.SITE_JUMP_REGIST_WITH_TOKEN;
            return true;            
        }
        // Only carrier 21 gets this far; an empty UID or SID fails before any request is made and
        // leaves mProcessState as it was.
        if(uid.isEmpty() || sid.isEmpty()) return false;

        // リクエストパラメータ生成
        String str = "";
        try
        {
            JSONObject data_obj = new JSONObject();
            data_obj.put("uid",uid);
            data_obj.put("sid",sid);
            data_obj.put("carrier",web_carrier);
            // The body is one form field holding URL-encoded JSON, e.g. uid "a", sid "b", carrier
            // 21 become json= plus the encoded {"uid":"a","sid":"b","carrier":21}, with key order
            // left to JSONObject.
            str = "json=" + URLEncoder.encode(data_obj.toString(), "UTF-8");
        }
        catch(Exception e)
        {
            return false;
        }
        
        // The client is a shared instance; cancelling first means the state and text polled later
        // belong to this request.
        BsHttp.get().cancel();
        BsHttp.get().connect(mWebTokenRegistUrl, str);

        mProcessState = ProcessState.REGIST_TOKEN_CONNECTING;

        return true;
    }
    // アップデート
    // 完了したらtrue
    public boolean updateProcess()
    {
        // Returns true only once the state is NONE; the call that performs the jump still returns
        // false, so the caller sees true on the following call.
        if(mProcessState == ProcessState.NONE) return true;
        
        switch(mProcessState)
        {
        case REGIST_TOKEN_CONNECTING:
            checkRegistTokenConnecting();
            break;
            
        case SITE_JUMP_REGIST_WITH_TOKEN:
            siteJumpRegistWithToken();
            break;
        
        case  SITE_JUMP_REGIST_WITH_NOTOKEN:
            siteJumpRegistWithoutToken();
            break;
        }
        return false;
    }
    
    // 接続状態確認
    private void checkRegistTokenConnecting()
    {
        // Polls without blocking: state 3 leaves REGIST_TOKEN_CONNECTING in place, so the next
        // update checks again.
        int state = BsHttp.get().getState();
        
        // 通信中
        if(state == 3) return;
        
        // Runs as soon as the request is no longer in progress and before the outcome is checked,
        // so it fires on failure as well as success.
        if(onWebTokenRegistFinish != null) onWebTokenRegistFinish.run();

        if(state == 0 || state == 2 || state == 4)
        {
            mProcessState = ProcessState.SITE_JUMP_REGIST_WITH_NOTOKEN;
            return;
        }
        
        // 接続トークン取得成功
        if(state == 1) // 通信成功
        {
            checkRegistTokenResult();
        }        
    }
    
    
    // トークン取得成功時の処理
    // →jsonの解析を行う
    private void checkRegistTokenResult()
    {
        String str = BsHttp.get().getString();
        
        boolean is_success = true;
        // The do-while(false) lets every failure break out to the single state decision after the
        // loop.
        do
        {
            try
            {
                str = str.trim();
                JSONObject data_obj = new JSONObject(str);

                // ステータスの確認
                is_success = (data_obj.getInt("status") == 1);
                // error_msgが無い場合は失敗扱い
                data_obj.getString("error_msg");
                // A missing status or error_msg throws into the catch, so even status 1 fails
                // without error_msg: {"status":1,"error_msg":"","token":"t1"} stores t1, while
                // {"status":1,"token":"t1"} leads to the jump without a token.
                if(!is_success)
                {
                    break;
                }
                
                // トークンの取得
                String token = data_obj.getString("token");
                if(token.isEmpty())
                {
                    is_success = false;
                    break;
                }

                // Kept only on success; siteJumpRegistWithToken reads it later for carrier 21.
                mWebAuthToken = token;
                is_success = true;
            }
            catch(Exception e)
            {
                is_success = false;
                break;
            }
        }while(false);
        
        if(is_success) 
        {
            // トークンを取得できたのでトークン込みでホームページへ移動
            mProcessState = ProcessState.SITE_JUMP_REGIST_WITH_TOKEN;
        }
        else    
        {
            // 取得に失敗したのでトークン無しでのホームページ移動を行う
            mProcessState = ProcessState.SITE_JUMP_REGIST_WITH_NOTOKEN;
        }
    }
        
    // サイト登録用(トークン付き)
    private void siteJumpRegistWithToken()
    {
        // UID, キャリアID, トークンを引数として渡す
        String url;
        BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
        int web_carrier = auth.getWebAuthCarrierID();
        
        // キャリアIDが20ならトークンは含まずに移動
        if(web_carrier == 20)
        {
            url = String.format(mWebJumpRegistUrl, auth.getWebAuthCarrierUID(), web_carrier, "");
        }
        else
        {
            url = String.format(mWebJumpRegistUrl, auth.getWebAuthCarrierUID(), web_carrier, mWebAuthToken);
        }
        // The listener comes from initialize; resetting to NONE right after means each run
        // requests the jump once.
        mSiteJumpListener.doSiteJump(url);

        mProcessState = ProcessState.NONE;
    }
    
    // サイト登録用(トークン無し)
    private void siteJumpRegistWithoutToken()
    {
        // トークン無しのURLへ移動
        String url = String.format(mWebJumpRegistWithoutTokenUrl, BsTableGamesAuth3.get().getWebAuthCarrierUID(), BsTableGamesAuth3.get().getWebAuthCarrierID());
        // Used after any request failure or rejected response; no token is passed.
        mSiteJumpListener.doSiteJump(url);

        mProcessState = ProcessState.NONE;
    }
    
    private static final WebCarrierAuthManager self = new WebCarrierAuthManager();
    
    // 初期化情報
    private String mWebTokenRegistUrl;
    private String mWebJumpRegistUrl;
    private String mWebJumpRegistWithoutTokenUrl;
    /**
     * Starts empty and is overwritten only by a successful token response.
     */
    private String mWebAuthToken = ""; // Webの場合のみ用いるトークン
    
    // トークン取得通信終了時のコールバック(成否に関わらず実行される)
    private Runnable onWebTokenRegistFinish = null;
    private SiteJumpListener mSiteJumpListener = null;
        
    // 処理経過
    enum ProcessState
    {
        NONE,
        REGIST_TOKEN_CONNECTING,
        SITE_JUMP_REGIST_WITH_TOKEN,
        SITE_JUMP_REGIST_WITH_NOTOKEN
    }
    
    /**
     * NONE both before setupTokenCreateConnection and after a jump has been made.
     */
    ProcessState mProcessState = ProcessState.NONE;
}
