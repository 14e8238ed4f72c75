/*
 * Screen reached when the package check in PrefsWatchStarterActivity fails. onCreate binds the
 * layout's store button to this activity. A click builds a store URL for the watch package through
 * MarketLinks and opens it with an ACTION_VIEW intent.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.market.MarketLinks;

public class PrefsWatchToTheStoreActivity extends ToolbarActivity implements View.OnClickListener {

    //-------------------------------------------------------------------------
    // ------ Constructor & initializers
    //-------------------------------------------------------------------------

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_prefs_swatch_gotostore;
    }

    @Override
    protected final int getToolbarResId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("onCreate");

        ImageButton btn =   (ImageButton)findViewById(R.id.watchToStoreBtn);
        // When the button is absent from the layout, no click is ever handled.
        if (btn != null)
            btn.setOnClickListener(this);
    }

    //-------------------------------------------------------------------------
    // ------ OnClickListener implementation
    //-------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        Intent intent;
        // Only the store button is handled; clicks from other views pass through without action.
        switch (view.getId()) {
            case R.id.watchToStoreBtn:
                String marketUrl = MarketLinks.getMarketUrl(this, 0,  "net.dalmevia.android.cwtwear");
                Logger2.info("PlayStore URI:%s", marketUrl);
                // The URL from MarketLinks is parsed as is, so whichever app resolves ACTION_VIEW
                // for it decides where it opens.
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(marketUrl));
                startActivity(intent);
                break;
        }
    }

}
