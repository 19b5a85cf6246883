package jp.ac.garvero.math.cards;

import java.util.EventListener;

/**
 * 束（カードの集まり）を選択したかどうかを操作する、マウスイベントリスナーの
 * インターフェース。
 */
public interface PileListener extends EventListener {

	/**
	 * 束を選択した場合に反応するメソッド。
	 * @param e 処理するイベント
	 */
	public void pileSelected(PileEvent e);

	/**
	 * 束を二回クリックした場合に反応するメソッド。
	 * @param e 処理するイベント
	 */
	public void pilePicked(PileEvent e);
}
