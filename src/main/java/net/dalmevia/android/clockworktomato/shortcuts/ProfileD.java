package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class ProfileD extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 13 applies profile 4, only when premium is available.
		this.respondToCommand(13);
		this.finish();
	}
}
