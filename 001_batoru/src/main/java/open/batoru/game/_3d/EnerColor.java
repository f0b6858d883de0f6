package open.batoru.game._3d;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.game.FieldZoneEnerGroup;

public class EnerColor extends Plane {
	
	private final FieldZoneEnerGroup sourceEnerGroup;	
	private final CardConst.CardColor color;
	private final int offset;
	private boolean isLocked;
	
	private OnEnerColorLockedHandler handlerLocked;
	
	@SuppressWarnings("exports")
	public EnerColor(FieldZoneEnerGroup sourceEnerGroup, CardConst.CardColor color, int offset) {
		// The group's size is truncated to int for the plane.
		super((int)sourceEnerGroup.getEnerColorSize(), Main.getImageCache().getColorTexture(color));
		this.sourceEnerGroup = sourceEnerGroup;
		this.color = color;
		this.offset = offset;
		
		getMaterial().setDiffuseColor(Color.SILVER);
		// Colours stack toward negative Y, 1.5 sizes apart. For example, offset 2 with size 40
		// gives -120.
		setTransY(-offset * sourceEnerGroup.getEnerColorSize() * 1.5);
		setRotateZ(90);
		
		setOnMouseEntered(e -> {
			// The highlight is shown only while unlocked and while no colour in the group is
			// selected.
			if(!isLocked && sourceEnerGroup.getSelectedEnerColor() == null) {
				getMaterial().setDiffuseColor(Color.WHITE);
				setCursor(Cursor.HAND);
			}
		});
		
		setOnMouseExited(e -> {
			if(!isLocked && sourceEnerGroup.getSelectedEnerColor() == null) {
				getMaterial().setDiffuseColor(Color.SILVER);
				setCursor(Cursor.DEFAULT);
			}
		});

		setOnMouseClicked(e -> {
			// Locked colours ignore clicks.
			if(!isLocked) Game.getCurrentGame().getPlayerControl().onEnerColorClicked(this);
		});
	}
	
	@SuppressWarnings("exports")
	public FieldZoneEnerGroup getSourceEnerGroup() {
		return sourceEnerGroup;
	}
	
	@SuppressWarnings("exports")
	public CardConst.CardColor getColor() {
		return color;
	}
	
	public int getOffset() {
		return offset;
	}
	
	/**
	 * <p>
	 * Locks this color object so it can't be clicked and shows it in grayscale. To unlock, specify {@code false}.
	 * </p>
	 * @param lock whether lock or unlock this color
	 */
	@SuppressWarnings("exports")
	public void setLock(boolean lock) {
		isLocked = lock;
		getMaterial().setDiffuseMap(lock ? Main.getImageCache().getColorTextureGrayscale(color) : Main.getImageCache().getColorTexture(color));
		// The handler runs on both lock and unlock, even when the state does not change.
		if(handlerLocked != null) handlerLocked.handle();
	}
	
	/**
	 * <p>
	 * Checks whether this color is locked or not.
	 * </p>
	 * @return whether locked ({@code true}) or not ({@code false}).
	 */
	public boolean isLocked() {
		return isLocked;
	}
	
	public void setOnEnerColorLocked(OnEnerColorLockedHandler handlerLocked) {
		this.handlerLocked = handlerLocked;
	}
	
	@FunctionalInterface
	public interface OnEnerColorLockedHandler {
		void handle();
	}
}
