/*
 * Shows one beacon message passed in the launching intent's extras. The "msgType" extra picks
 * which BeaconUtil parser decodes the "msgContent" string and which bind method fills the views.
 * initUI must run first, because it looks up the views and hides every optional one; each bind
 * method then reveals only the views its message type uses. Coupon and product messages with a
 * non-empty image URL start a LoadImageTask with this activity as listener, and its callbacks
 * either set the bitmap or log the failure.
 */
package quanoria.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import quanoria.app.beacon.BeaconUtil;
import quanoria.app.beacon.CouponMessage;
import quanoria.app.beacon.LinkMessage;
import quanoria.app.beacon.ProductMessage;
import quanoria.app.beacon.TextMessage;
import quanoria.app.custom.LoadImageTask;

public class BeaconInfoActivity extends BaseActivity implements LoadImageTask.Listener {
    private String TAG ="y5City_BeaconInfo";
    TextView txt_msgType ;
    TextView txt_Title ;
    TextView txt_Desc ;
    ImageView img ;
    Button bt_link ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_dt);
        setUpActionBar("Beacon DT",true);
        initUI();

        // Both extras are read from the intent that started this screen, so the sender must supply
        // "msgType" and "msgContent".
        Bundle bundle = getIntent().getExtras();
        String msgType = bundle.getString("msgType");
        String msgContent = bundle.getString("msgContent");
        Log.d(TAG,"msgContent:" + msgContent) ;
        BeaconUtil beaconUtil =new BeaconUtil();

        // Switching on a null String throws NullPointerException. Any type other than the four
        // cases leaves the header text unset and all optional views hidden.
        switch (msgType){
            case "Text":{
                TextMessage msg =beaconUtil.getTextMsg(msgContent);
                txt_msgType.setText("Text Message");
                bindTextMsg(msg);
                break;
            }
            case "Link":{
                LinkMessage msgLink =beaconUtil.getLinkMsg(msgContent);
                txt_msgType.setText("Link Message");
                bindLinkMsg(msgLink);
                break;
            }
            case "Coupon":{
                CouponMessage msgCoupon =beaconUtil.getCouponMsg(msgContent);
                txt_msgType.setText("Coupon Message");
                bindCouponMsg(msgCoupon);
                break;
            }
            case "Product":{
                ProductMessage msgPrd =beaconUtil.getProductMsg(msgContent);
                txt_msgType.setText("Product Message");
                bindProductMsg(msgPrd);
                break;
            }

        }



    }

    /**
     * Called by LoadImageTask when the download finishes; the ImageView was already made visible
     * by the bind method that started the task.
     */
    @Override
    public void  onImageLoaded(Bitmap bitmap){
        img.setImageBitmap(bitmap);
    }

    /**
     * On a failed load the image view stays visible but empty, and only a log line records the
     * failure.
     */
    @Override
    public void onError(){
        Log.d(TAG,"Error Loading Image ");
    }


    /**
     * Must run after setContentView, or findViewById finds nothing. Hiding all optional views here
     * lets each bind method reveal just what its message needs.
     */
    private void initUI(){

        txt_msgType = (TextView)findViewById(R.id.txt_msgType);
        txt_Title = (TextView)findViewById(R.id.txt_Title);
        txt_Desc =(TextView)findViewById(R.id.txt_Desc);
        img =(ImageView)findViewById(R.id.img);
        bt_link = (Button) findViewById(R.id.bt_link);
        txt_Title.setVisibility(View.GONE);
        txt_Desc.setVisibility(View.GONE);
        img.setVisibility(View.GONE);
        bt_link.setVisibility(View.GONE);
    }

    private void bindTextMsg(TextMessage msg){
        txt_Title.setVisibility(View.VISIBLE);
        txt_Desc.setVisibility(View.VISIBLE);
        txt_Title.setText(msg.Title);
        txt_Desc.setText(msg.Desc);
    }

    private void bindLinkMsg(LinkMessage msg){
        txt_Title.setVisibility(View.VISIBLE);
        txt_Desc.setVisibility(View.VISIBLE);
        txt_Title.setText(msg.Title);
        txt_Desc.setText(msg.Desc);
        // The button appears only for a non-empty link; with an empty link the message shows as
        // plain title and description.
        if(msg.Link.length()>0){
            bt_link.setVisibility(View.VISIBLE);
            // The link is copied into a final local so the anonymous click listener can capture
            // it.
            final String link = msg.Link ;
            bt_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{

                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(myIntent);
                    }catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    private void bindCouponMsg(CouponMessage msg){
        img.setVisibility(View.VISIBLE);
        txt_Title.setVisibility(View.VISIBLE);
        txt_Desc.setVisibility(View.VISIBLE);
        // The image view is shown before the bitmap arrives, so it stays blank when the URL is
        // empty or the load fails.
        if(msg.ImageUrl.length()>0)
            new LoadImageTask(this, this ).execute(msg.ImageUrl);
        txt_Title.setText(msg.Brief);
        // The coupon's Amount is shown after a quantity label instead of a description.
        txt_Desc.setText("數量:"+msg.Amount);
    }
    private void bindProductMsg(ProductMessage msg){
        img.setVisibility(View.VISIBLE);
        txt_Title.setVisibility(View.VISIBLE);
        txt_Desc.setVisibility(View.VISIBLE);
        if(msg.ImageUrl.length()>0)
            new LoadImageTask(this, this ).execute(msg.ImageUrl);
        txt_Title.setText(msg.Brief);
        // The product's SalePrice is prefixed with "NT$" to display as a price.
        txt_Desc.setText("NT$"+msg.SalePrice);
    }
}
