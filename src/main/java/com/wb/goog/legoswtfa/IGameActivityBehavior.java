package com.wb.goog.legoswtfa;

/**
 * What GameActivity does on each lifecycle call depends on its stage: downloading the asset
 * packs, checking for an update, or running the game.
 */
public interface IGameActivityBehavior {
	void _start();
	void _stop();
	void _pause();
	void _resume();
	void _destroy();
}
