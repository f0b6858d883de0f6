/*
 * Lets the local player choose between minPicks and maxPicks field zones that pass a TargetFilter,
 * then sends the choice to the server and completes only after a matching reply arrives. When no
 * choice is possible, dispatch records a single null and completes at once. Otherwise it
 * highlights hinted zones, installs a ZonePicker as the player control's current picker, and wires
 * a card window whose confirm button sends a "SELZ" packet. A "SELZX" redirect then clears the
 * highlights, the picker and the window, stores the picked zones in the data table and completes
 * the action.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.ZonePicker;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

public class ActionManualTargetZone extends GameAction<FieldZone>
{
    /**
     * Border animations started by showAniBorders; the reply handler stops all of them together.
     */
    private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
    private OverlayWindowCard window;
    private final TargetFilter filter;
    private final ConditionHandler<FieldZone> condition;
    private final int minPicks;
    /**
     * Not final because dispatch may replace the sentinel value 100 with the real count of valid
     * targets.
     */
    private int maxPicks;

    public ActionManualTargetZone(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<FieldZone> condition)
    {
        this.filter = filter;
        this.condition = condition;
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        // The filter is put into the zone context before dispatch asks it for counts and
        // validators.
        filter.setTargetContext(TargetFilter.TargetContext.ZONE);
    }

    @Override
    protected void dispatch()
    {
        // With no picks allowed, the result is one null entry, the same marker used when targets
        // are lacking, so the data table is never left empty on these paths.
        if (minPicks == 0 && maxPicks == 0)
        {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        int countValid = filter.getValidTargetsCount();
        // For example, minPicks 2 with only one valid zone makes the selection impossible, so the
        // action completes with null; the red alert is shown only for a targeted filter.
        if (countValid == 0 || countValid < minPicks)
        {
            if (filter.isTargeted())
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"), Color.RED, 600);

            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // 100 stands for "as many as there are valid targets"
        if (maxPicks == 100)
            maxPicks = countValid;

        // Bit 1 of the hint flags highlights the source role's zones and bit 2 the opponent's, so
        // flags 3 highlight both sides.
        if ((filter.getHintOwnerFlags() & 1) != 0)
            showAniBorders(filter.getSourceTargetRole());

        if ((filter.getHintOwnerFlags() & 2) != 0)
            showAniBorders(Game.GamePlayerRole.getOpponentRole(filter.getSourceTargetRole()));

        window = new OverlayWindowCard(null, LanguageParser.getString("UI_GAME_WINDOW_ZONE_DESC"), minPicks, maxPicks);

        // A single forced pick confirms itself without a press of the button.
        if (minPicks == 1 && maxPicks == 1)
            window.setAutoConfirm(true);

        ZonePicker picker = new ZonePicker(minPicks, maxPicks, condition);
        picker.setOnPickValidate(filter.getZoneValidator());
        // Every pick or unpick refreshes the count shown in the window.
        picker.setOnPickHandled((zone, add) -> window.updatePickedCount(picker.getPickedCount()));

        // The picker stays installed until the reply handler below sets the current picker back to
        // null.
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(event -> {
            // The button is disabled and the picker locked so the picks cannot change or be sent
            // twice while the reply is pending.
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);

            StringJoiner packetData;
            // Picked zones are joined as short location labels separated by "|"; with no picks the
            // joiner yields "!1" instead, and a null is recorded.
            packetData = new StringJoiner("|").setEmptyValue("!1");
            if (picker.getPickedCount() > 0)
            {
                for (FieldZone zonePick : picker.getPickedList())
                {
                    packetData.add(zonePick.getZoneLocation().getShortLabel());
                }
            }
            else
                getDataTable().add(null);

            try
            {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELZ", this, packetData.toString());
                // The redirect is set before sending, and it acts only on a reply whose first
                // argument is this action's order id and whose second is "!1".
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELZX", pp -> {
                    if (pp.getDataArgsNum() >= 2 &&
                        pp.getDataArgument(0).equals(String.valueOf(getOrderId())) &&
                        pp.getDataArgument(1).equals("!1"))
                    {
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELZX");

                        AnimationBorderIcon.stopAll(listAniBorder);

                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);

                        // Each picked zone's mesh is reset to white and added to the data table in
                        // pick order.
                        for (FieldZone zonePick : picker.getPickedList())
                        {
                            zonePick.getZoneMesh().getMaterial().setDiffuseColor(Color.WHITE);
                            getDataTable().add(zonePick);
                        }

                        attempt.setReceivedPacketAsSatisfying();
                        setAsCompleted();
                    }
                });
                attempt.send();
            }
            catch (UnknownHostException ex)
            {
                Log.printMessage(ex);
            }
        });

        // The window stays hidden only for a 1-of-1 pick with no fake receiver and the
        // auto-confirm setting on; a 0-to-1 pick still shows it because maxPicks exceeds minPicks.
        if (minPicks > 1 || maxPicks > minPicks ||
            Game.getCurrentGame().getFakeReceiver() != null || !Main.getSettings().shouldAutoConfirmChosenCards())
        {
            OverlayWindow.addToFieldOverlay(window);
        }
    }

    private void showAniBorders(Game.GamePlayerRole rolePlayer)
    {
        // For each hinted location of the given role, a border animation plays only on zones that
        // are FieldZones and pass the zone validator; all other zones are skipped.
        for (GameConst.CardLocation location : filter.getHintLocationsData())
        {
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
            if (zone instanceof FieldZone && filter.getZoneValidator().isPickValid((FieldZone) zone))
            {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, filter.getHintTargetType());
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
        }
    }
}
