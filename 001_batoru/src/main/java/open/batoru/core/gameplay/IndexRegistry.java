/*
 * Hands out card ids per owner and maps them to CardIndex objects. Host ids count up from 53 and
 * guest ids count down from -53, so getNextFreeIndex never yields an id from -52 to 52.
 * createFreeIndex both draws an id and registers it.
 */
package open.batoru.core.gameplay;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;

public class IndexRegistry 
{
	
	private final Map<Integer, CardIndex> indexes = new HashMap<Integer, CardIndex>();
	
	
	// Host cards get ids above the maximum, guest cards ids below the minimum
	private int idMaxIndex = 52;
	private int idMinIndex = -idMaxIndex;
	
	
	public CardIndex getIndex(int idCard)
	{
		return this.indexes.get(idCard);
	}
	
	
	public void addIndex(int idCard, CardIndex cardIndex)
	{
		// put replaces any entry already stored under the same id.
		this.indexes.put(idCard, cardIndex);
	}
	
	
	public CardIndex createFreeIndex(Game.GamePlayerRole rolePlayerOwner, GameConst.CardLocation location)
	{
		int idCard = this.getNextFreeIndex(rolePlayerOwner);
		CardIndex cardIndex = new CardIndex(location, idCard);
		
		this.indexes.put(idCard, cardIndex);
		
		return cardIndex;
	}
	
	
	/**
	 * Pre-increment means the first host id is 53 and the first guest id is -53; any role other
	 * than HOST, including null, takes the guest branch. The id is not registered here.
	 */
	public int getNextFreeIndex(Game.GamePlayerRole rolePlayer)
	{
		int i;
		if(rolePlayer == Game.GamePlayerRole.HOST) 
			i = ++this.idMaxIndex;
		else
			i = --this.idMinIndex;
		return i;
	}
}
