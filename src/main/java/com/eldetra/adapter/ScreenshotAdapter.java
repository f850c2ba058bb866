/*
 * Lists screenshot files in a RecyclerView, each row drawn by a ScreenshotView. A tap opens
 * ScreenshotDetailActivity with every file path and the tapped index. A long press opens an
 * ActionSheet whose first item shows a share dialog and whose second confirms and deletes the
 * file. Five of the share dialog's six icons pass the file path, or a decoded bitmap, to the
 * WeChat, QQ, Facebook or Weibo SDKs through the clients held on App. The context given to the
 * constructor must be an Activity for the QQ, Facebook and Weibo paths and an EventActivity for
 * deletion, because those paths cast it.
 */
package com.eldetra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.eldetra.EventActivity;
import com.eldetra.R;
import com.eldetra.ScreenshotDetailActivity;
import com.eldetra.global.App;
import com.eldetra.sina.AccessTokenKeeper;
import com.eldetra.utils.ImageUtils;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;
import com.eldetra.widget.ActionSheet;
import com.eldetra.widget.ScreenshotView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.util.ArrayList;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ViewHolder>{
        LayoutInflater inflater;
        /**
         * Null until updateDatas is first called, and getItemCount treats null as an empty list.
         */
        File[] mDatas=null;
    Context mContext;
    public ScreenshotAdapter(Context context) {
        this.mContext=context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's array as is and redraws every row. Passing null empties the list, because
     * the count becomes 0.
     */
    public void updateDatas(File []datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDatas==null?0:mDatas.length;
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Every listener below captures this file, so each action works on the file bound at this
        // position when the row was bound.
        final File file=mDatas[position];
        holder.screenshotView.updateImage(file);
        holder.screenshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ScreenshotDetailActivity.class);
                ArrayList<String> filePaths = new ArrayList<>();
                // The path list is built from the array held when the tap happens, and the bound
                // position is passed as "index", so the detail screen gets every screenshot path
                // plus which one was tapped.
                for (File f : mDatas) {
                    filePaths.add(f.getPath());
                }

                i.putStringArrayListExtra("filePaths", filePaths);
                i.putExtra("index", position);
                mContext.startActivity(i);
            }
        });
        holder.screenshotView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The sheet lists share then delete, so index 0 is share and index 1 is delete.
                // Cancelling does neither.
                ActionSheet.init(mContext).setTitle(mContext.getResources().getString(R.string.share_prompt)).setItemTexts(mContext.getResources().getString(R.string.share), mContext.getResources().getString(R.string.delete)).setItemClickListener(new ActionSheet.ItemClickListener() {
                    @Override
                    public void onItemClick(ActionSheet actionSheet, int index) {
                        if(index==0){
                            // The dialog_share layout supplies six image buttons. The handlers on
                            // image1, image2, image3, image5 and image6 dismiss the dialog after
                            // acting.
                            final MaterialDialog dialog=new MaterialDialog.Builder(mContext).title(mContext.getResources().getString(R.string.share_picture)).customView(R.layout.dialog_share,true).show();
                            ImageView image1 = (ImageView) dialog.getCustomView().findViewById(R.id.image1);
                            ImageView image2 = (ImageView) dialog.getCustomView().findViewById(R.id.image2);
                            ImageView image3 = (ImageView) dialog.getCustomView().findViewById(R.id.image3);
                            ImageView image4 = (ImageView) dialog.getCustomView().findViewById(R.id.image4);

                            ImageView image5 = (ImageView) dialog.getCustomView().findViewById(R.id.image5);
                            ImageView image6 = (ImageView) dialog.getCustomView().findViewById(R.id.image6);

                            image1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends the file by path as a WeChat image message to a chat
                                    // session. The image2 handler builds the same message and
                                    // differs only in targeting the timeline scene.
                                    WXImageObject imgObj=new WXImageObject();
                                    imgObj.setImagePath(file.getPath());

                                    WXMediaMessage msg = new WXMediaMessage();
                                    msg.mediaObject = imgObj;
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    // buildTransaction gives each request an id made of
                                    // "sendImage" and the current time in milliseconds.
                                    req.transaction = buildTransaction("sendImage");
                                    req.message = msg;
                                    req.scene = SendMessageToWX.Req.WXSceneSession;
                                    App.wxapi.sendReq(req);
                                    dialog.dismiss();
                                }
                            });
                            image2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WXImageObject imgObj=new WXImageObject();
                                    imgObj.setImagePath(file.getPath());

                                    WXMediaMessage msg = new WXMediaMessage();
                                    msg.mediaObject = imgObj;
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.transaction = buildTransaction("sendImage");
                                    req.message = msg;
                                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                    App.wxapi.sendReq(req);
                                    dialog.dismiss();
                                }
                            });
                            image3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // QQ share bundle carrying the app name, a req_type of 5 and
                                    // the local image path. The listener argument is null, so the
                                    // share result is not observed here.
                                    Bundle bundle=new Bundle();
                                    bundle.putString("appName", "AlyBell");
                                    bundle.putInt("req_type", 5);
                                    bundle.putString("imageLocalUrl", file.getPath());
                                    App.tencent.shareToQQ((Activity) mContext,bundle, null);
                                    dialog.dismiss();
                                }
                            });
                            image4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                            image5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Shares only when Utils.checkApkExist reports the Facebook
                                    // app package. Otherwise a short toast is shown. The share
                                    // dialog closes either way.
                                    if (Utils.checkApkExist(mContext,"com.facebook.katana")) {
                                        // SharePhoto is built from this decoded bitmap, using the
                                        // 2400 by 2400 arguments, rather than from a path.
                                        Bitmap image = ImageUtils.getBitmap(file, 2400, 2400);
                                        SharePhoto photo=new SharePhoto.Builder().setBitmap(image).build();
                                        SharePhotoContent content =new SharePhotoContent.Builder().addPhoto(photo).build();
                                        ShareDialog shareDialog = new ShareDialog((Activity) mContext);
                                        // Success logs the post id and an error logs its message.
                                        // Cancel does nothing.
                                        shareDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<Sharer.Result>() {
                                                    @Override
                                                    public void onSuccess(Sharer.Result result) {
                                                        Log.e("my", result.getPostId());
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }

                                                    @Override
                                                    public void onError(FacebookException error) {
                                                        Log.e("my", error.getMessage());
                                                    }
                                                }
                                        );

                                        shareDialog.show(content);
                                    }else{
                                        T.showShort(mContext,"No install facebook app.");
                                    }

                                    dialog.dismiss();
                                }
                            });
                            image6.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 检查微博客户端是否已安装
                                    boolean isInstalledWeibo=App.sinaapi.isWeiboAppInstalled();

                                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                                    ImageObject imageObject = new ImageObject();
                                    imageObject.imagePath=file.getPath();
                                    weiboMessage.imageObject = imageObject;


                                    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                                    // The transaction id is just the current time in milliseconds,
                                    // with no type prefix.
                                    request.transaction = String.valueOf(System.currentTimeMillis());
                                    request.multiMessage = weiboMessage;

                                    if (isInstalledWeibo) {
                                        // With the Weibo client installed, the request goes
                                        // straight to it with no auth info.
                                        App.sinaapi.sendRequest((Activity)mContext, request);
                                    } else {
                                        // Without the client, the SDK is given auth info built
                                        // from the app key, a redirect address and SCOPE, along
                                        // with any saved token.
                                        AuthInfo authInfo = new AuthInfo(mContext, "YOUR_WEIBO_APP_KEY","http://www.sina.com",SCOPE);

                                        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mContext);
                                        // With no saved token, an empty string is passed, so the
                                        // SDK has to authorise before sending.
                                        String token="";
                                        if(accessToken!=null){
                                            token=accessToken.getToken();
                                        }

                                        App.sinaapi.sendRequest((Activity)mContext, request, authInfo, token, new WeiboAuthListener() {

                                            @Override
                                            public void onWeiboException(WeiboException arg0) {
                                            }

                                            @Override
                                            public void onComplete(Bundle bundle) {
                                                // On completed authorisation, the returned bundle is
                                                // parsed into a token and saved with
                                                // AccessTokenKeeper, so the next share without the
                                                // client reads it. The token is then shown in a
                                                // toast.
                                                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                                                AccessTokenKeeper.writeAccessToken(mContext, newToken);
                                                Toast.makeText(mContext, "onAuthorizeComplete token = " + newToken.getToken(), Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                                    }

                                    dialog.dismiss();
                                }
                            });

                        }else if(index==1){
                            // Confirmation dialog for deleting this row's file. Only the positive
                            // button acts, and neutral and negative do nothing.
                            new MaterialDialog.Builder(mContext).limitIconToDefaultSize().title(R.string.delete_screenshot_files).content(mContext.getResources().getString(R.string.sure_to_delete) + "?").positiveText(R.string.sure).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Deletes the file and then calls the host's
                                    // updateScreenshotFiles. This adapter keeps its old array,
                                    // including the deleted File, until updateDatas is called
                                    // again.
                                    file.delete();
                                    ((EventActivity)mContext).updateScreenshotFiles();
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                }
                            }).show();
                        }

                    }
                }).setCancelText(mContext.getResources().getString(R.string.cancel)).show();
                // Returning true consumes the long press, so the tap listener does not also fire
                // and open the detail screen.
                return true;
            }
        });
    }
    /**
     * Appends System.currentTimeMillis to the type. For example, "sendImage" at 12345 ms gives
     * "sendImage12345", and a null type gives the bare number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Comma-separated scope list, handed to AuthInfo only on the path where the Weibo client is
     * not installed.
     */
    public static final String SCOPE = // 应用申请的高级权限
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog,invitation_write";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root layout params of recycler_item_screenshot are not
        // applied.
        View v = inflater.inflate(R.layout.recycler_item_screenshot, null);
        return new ViewHolder(v);
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        ScreenshotView screenshotView;
        public ViewHolder(View itemView) {
            super(itemView);
            // Caches the ScreenshotView lookup, so each bind only swaps the image and the
            // listeners.
            screenshotView=(ScreenshotView) itemView.findViewById(R.id.screenshotView);
        }
    }
}
