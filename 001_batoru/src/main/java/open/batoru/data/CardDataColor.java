/*
 * Keeps a card's colors as OR-ed CardColor bits in the ModifiableFlag value, plus the first color
 * passed to set as primary; getPrimaryValue checks that primary against the current value.
 */
package open.batoru.data;

import java.util.Set;

import open.batoru.data.CardConst.CardColor;

public class CardDataColor extends ModifiableFlag {
	
	private CardColor primaryColor;
	
	public CardDataColor() {
		super(CardColor.COLORLESS.getFlag());
		primaryColor = CardColor.COLORLESS;
	}
	
	public CardDataColor(CardDataColor dataColor) {
		super(dataColor.getValue());
		primaryColor = dataColor.getPrimaryValue();
	}
	
	public void set(CardColor... colors) {
		setBaseValue(getFlagsSum(colors));
		primaryColor = colors.length > 0 ? colors[0] : CardColor.COLORLESS;
	}
	
	/**
	 * COLORLESS contributes flag 0, so matches(COLORLESS) is always false.
	 */
	public boolean matches(CardColor... colors) {
		return (getValue().intValue() & getFlagsSum(colors)) != 0;
	}
	
	public boolean matches(CardDataColor dataColor) {
		return (getValue().intValue() & dataColor.getValue().intValue()) != 0;
	}
	
	public boolean matches(Set<CardColor> set) {
		return set.stream().anyMatch(color -> (getValue().intValue() & getFlagsSum(color)) != 0);
	}
	
	/**
	 * E.g. set(RED, BLUE) stores 6 with primary RED; if the value later reads 4, BLUE is returned.
	 * A value of 0 gives COLORLESS.
	 */
	public CardColor getPrimaryValue() {
		return (getValue().intValue() & getFlagsSum(primaryColor)) != 0 ? primaryColor : getFirstColorByFlags(getValue().intValue());
	}
	
	public static int getFlagsSum(CardColor... colors) {
		int sum = 0;
		
		for (CardColor color : colors) {
			sum |= color.getFlag();
		}
		
		return sum;
	}
	
	private CardColor getFirstColorByFlags(int flags) {
		for (CardColor color : CardColor.values()) {
			if ((flags & color.getFlag()) != 0) {
				return color;
			}
		}
		
		return CardColor.COLORLESS;
	}
}
