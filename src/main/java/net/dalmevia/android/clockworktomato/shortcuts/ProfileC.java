package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class ProfileC extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 12 applies profile 3, only when premium is available.
		this.respondToCommand(12);
		this.finish();
	}
}
