package stubs.gameserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.data.CardDataImageSet;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

/**
 * A stand-in for the game server's game relay (not part of the product), on the game port
 * (NetConst.SV_PORT_GAME_SEND, offset 0). Both clients run the rules; this keeps only the plain
 * model they cannot know: each player's deck from the upload, shuffled, with card ids (positive
 * host, negative guest), the hidden zones (deck, hand, life cloth, LRIG deck) and who has seen
 * which card, the turn and phase as the relayed moves show them, and each player's replay log.
 * It answers the data requests (RQ with the action's class name) from that model, confirms the
 * moves and choices to the sender, relays the moves to the opponent by order id (resent until
 * confirmed) and answers a move out of turn with the invalid timing code. A reconnecting player
 * (RC) gets its replay so far as the snapshot; spectators poll the host's replay
 * (temp/spec/<gameId>.replay); a finished game joins game/service/recent_games. See the README for
 * the answers that would need a full rules server.
 */
final class GameRelay {

    /** The data folder whose game/downloads/temp/ the web part serves. */
    static Path dataFolder = Path.of("data");
    /** Moves the user starts; their reply token is the token + X, but a plain SIGNI is answered with SELZX. */
    private static final List<String> MOVES = List.of("PASS", "ENDCUT", "ATK", "SPELL", "ACT", "ACTLRIG", "RET", "SIGNI");
    private static final List<String> CHOICES = List.of("SELC", "SELCH", "SELA", "SELZ", "PLCH", "PAY", "EXCEED", "SEARCH");
    /** Requests whose answer is the opponent's choice at that order, card ids turned into card data. */
    private static final List<String> CARD_CHOICES = List.of("ActionEnerCharge", "ActionEnerPay", "ActionDiscard", "ActionPlayerChoiceCard",
            "ActionTrash", "ActionAddToHand", "ActionPutInEner", "ActionExceed", "ActionReveal", "ActionLook", "ActionPutInCheckZone",
            "ActionRequestInfoPrivateCard", "ActionAttach", "ActionExclude", "ActionFlip", "ActionPutOnFieldResona", "ActionPutOnFieldSIGNI");
    /** The turn player's phases that end with a pass, in order; false is the defender's (ATTACK_DEF). */
    private static final boolean[] PASSES = {true, true, false, true, true};
    private static final long DISCONNECT_AFTER = 5000;

    private static final Map<String, CardInfo> CARDS = new HashMap<>();

    private record CardInfo(String type, int level, char color, int cost) {}

    private static final class Card {
        final int id;
        final String imageSet;
        final CardInfo info;
        /** D deck, H hand, LC life cloth, DL LRIG deck (hidden); E ener, T trash, F field (public). */
        String zone;
        /** The hidden zone it left last: where a player who has not seen it yet finds it. */
        String left = "D";
        final boolean[] known = new boolean[2];

        Card(int id, String imageSet, String zone) {
            this.id = id;
            this.imageSet = imageSet;
            this.info = CARDS.getOrDefault(imageSet, new CardInfo("SIGNI", 0, 'R', 0));
            this.zone = zone;
        }

        boolean isPublic() {
            return zone.equals("E") || zone.equals("T") || zone.equals("F");
        }
    }

    private static final class Seat {
        final String name;
        String key;
        SocketAddress address;
        long lastSeen;
        boolean isGone;
        final List<String> replay = new ArrayList<>();
        final Map<Integer, String> pushes = new LinkedHashMap<>();
        /** The choices this player sent, by order id, in the order they came. */
        final Map<Integer, List<String>> choices = new HashMap<>();
        final Map<String, String> answers = new HashMap<>();
        final List<Card> deck = new ArrayList<>();
        final List<Card> life = new ArrayList<>();
        final List<Card> lrig = new ArrayList<>();
        int level;
        String mulligan;
        /** The life cloth card the last refresh trashes, with the order of the move that emptied the deck. */
        Card lifeTrash;
        int refreshOrder;

        Seat(String name) {
            this.name = name;
        }
    }

    private static final class Match {
        final int gameId;
        final Seat[] seats = new Seat[2];
        final Map<Integer, Card> cards = new HashMap<>();
        final Map<Integer, String> orders = new HashMap<>();
        /** Per order and request class: the model change done once for both players' requests. */
        final Map<String, Object> done = new HashMap<>();
        final int first;
        int turnPlayer, turn, passes, notices;
        Runnable onConnected;
        /** Takes the rooms records of this game without the room id: T|turn|turnPlayer, and A at its end. */
        Consumer<String> onRecord;
        String version;
        int formatId, specLines;
        /** The winner's role once the game is over. */
        Integer winner;
        boolean isStarted, isDrawPending, isOver;
        /** The player whose life cloth was crushed last, until the next move: life bursts are theirs. */
        Integer burstRole;

        Match(int gameId, int first) {
            this.gameId = gameId;
            this.first = this.turnPlayer = first;
        }
    }

    private static final Map<InetAddress, GameRelay> RELAYS = new HashMap<>();

    private final DatagramSocket socket;
    private final Map<Integer, Match> matches = new HashMap<>();
    private final Timer timer = new Timer(true);

    GameRelay(InetAddress address) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, NetConst.SV_PORT_GAME_SEND));
        Thread thread = new Thread(this::serve, "stand-in-game");
        thread.setDaemon(true);
        thread.start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
                spectate();
            }
        }, 1000, 1000);
    }

    /** The relay on the stand-in's address, opened with its first game. */
    static synchronized GameRelay on(InetAddress address) throws IOException {
        GameRelay relay = RELAYS.get(address);
        if (relay == null) {
            RELAYS.put(address, relay = new GameRelay(address));
        }
        return relay;
    }

    /** A new game from the uploaded decks (Deck.exportAsCompressedData()), host first, with the client version and format of its room. */
    synchronized void start(int gameId, String host, String hostDeck, String guest, String guestDeck, String version, int formatId,
            Runnable onConnected, Consumer<String> onRecord) {
        loadCards();
        Match match = new Match(gameId, (int) (Math.random() * 2));
        match.onConnected = onConnected;
        match.onRecord = onRecord;
        match.version = version;
        match.formatId = formatId;
        String[] decks = {hostDeck, guestDeck};
        for (int role = 0; role < 2; role++) {
            Seat seat = match.seats[role] = new Seat(role == 0 ? host : guest);
            int id = 0;
            for (String imageSet : expandDeck(decks[role])) {
                Card card = new Card(role == 0 ? ++id : -(++id), imageSet, "D");
                match.cards.put(card.id, card);
                boolean isMain = card.info.type.equals("SIGNI") || card.info.type.equals("SPELL");
                (isMain ? seat.deck : seat.lrig).add(card);
            }
            Collections.shuffle(seat.deck);
            seat.lrig.sort((a, b) -> Boolean.compare(!isCenter(a), !isCenter(b)));
            seat.lrig.forEach(card -> {
                card.zone = card.left = "DL";
                card.known[card.id > 0 ? 0 : 1] = true;
            });
        }
        matches.put(gameId, match);
    }

    private static boolean isCenter(Card card) {
        return card.info.type.equals("LRIG") && card.info.level == 0;
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[NetConst.PACKET_MAX_BUFFER_SIZE], NetConst.PACKET_MAX_BUFFER_SIZE);
                socket.receive(packet);
                PacketParser pp = new PacketParser(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (pp.isChecksumCorrect()) {
                    onPacket(pp, packet.getSocketAddress());
                    spectate();
                }
            } catch (IOException | RuntimeException ex) {
                if (!socket.isClosed()) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private synchronized void onPacket(PacketParser pp, SocketAddress from) {
        String token = pp.getPacketDataToken();
        if (token.equals(NetConst.PACKET_TOKEN_GAME_CONNECT) || token.equals(NetConst.PACKET_TOKEN_GAME_RECONNECT)) {
            // username|keyHash|gameId|ip|port: the socket becomes the player's game receiver
            Match match = matches.get(parseInt(pp.getDataArgument(2)));
            int role = match == null ? -1 : match.seats[0].name.equals(pp.getDataArgument(0)) ? 0 : match.seats[1].name.equals(pp.getDataArgument(0)) ? 1 : -1;
            if (role < 0 || token.equals(NetConst.PACKET_TOKEN_GAME_RECONNECT) && match.isOver) {
                send(from, token + "X", NetConst.RESPONSE_CODE_CORRUPTED_DATA);
                return;
            }
            Seat seat = match.seats[role];
            seat.key = pp.getDataArgument(1);
            seat.address = from;
            seat.lastSeen = System.currentTimeMillis();
            if (token.equals(NetConst.PACKET_TOKEN_GAME_RECONNECT)) {
                // the snapshot (the replay so far) holds the unconfirmed pushes; the client fast-forwards it, then goes live
                seat.pushes.clear();
                send(from, token + "X", writeReplay(match, role));
                return;
            }
            send(from, token + "X", NetConst.RESPONSE_CODE_SUCCESS);
            if (match.seats[1 - role].address != null && match.onConnected != null) {
                // not under this lock: the rooms side holds its own while it starts games here
                new Thread(match.onConnected).start();
                match.onConnected = null;
            }
            return;
        }
        // every other request starts with the key hash
        Match match = null;
        int role = -1;
        for (Match m : matches.values()) {
            for (int r = 0; r < 2; r++) {
                if (pp.getDataArgument(0).equals(m.seats[r].key)) {
                    match = m;
                    role = r;
                }
            }
        }
        if (match == null) {
            return;
        }
        Seat seat = match.seats[role];
        seat.lastSeen = System.currentTimeMillis();
        if (!token.equals(NetConst.PACKET_TOKEN_GAME_CONFIRM) && !token.equals("GG")) {
            seat.address = from;
        }
        int order = parseInt(pp.getDataArgument(1));
        String payload = pp.getPacketData().split("\\|", 3).length > 2 ? pp.getPacketData().split("\\|", 3)[2] : "";
        switch (token) {
            case "0" -> send(from, "0X", pp.getDataArgument(1));
            case NetConst.PACKET_TOKEN_GAME_CONFIRM -> seat.pushes.remove(order);
            case "GG" -> surrender(match, role, from);
            case "RQ" -> {
                String answer = answer(match, role, order, payload);
                if (answer != null) {
                    reply(seat, order, "RQX", order + "|" + answer);
                }
            }
            case "RQDINFO" -> reply(seat, order, "DINFO", "0");
            default -> {
                if (MOVES.contains(token)) {
                    move(match, role, order, token, payload);
                } else if (CHOICES.contains(token)) {
                    choice(match, role, order, token, payload);
                }
            }
        }
    }

    /* ---------- moves and choices ---------- */

    private void move(Match match, int role, int order, String token, String payload) {
        Seat seat = match.seats[role];
        String replyToken = token.equals("SIGNI") ? (payload.split("\\|").length == 2 ? "SELZX" : "SELCX") : token + "X";
        String taken = match.orders.get(order);
        if (taken != null) {
            // a resent move is confirmed again; another move for a taken order came too late
            send(seat.address, replyToken, taken.equals(role + token) ? order + "|" + NetConst.RESPONSE_CODE_SUCCESS : NetConst.RESPONSE_CODE_INVALID_TIMING);
            return;
        }
        if (token.equals("PASS") && !isPassTurn(match, role) || !match.isStarted || match.isOver) {
            send(seat.address, replyToken, NetConst.RESPONSE_CODE_INVALID_TIMING);
            return;
        }
        match.orders.put(order, role + token);
        match.burstRole = null;
        // the mover's replay holds the move as a relay, before its reply, so that it plays back
        seat.replay.add(order + "|" + packet(token, payload.isEmpty() ? String.valueOf(order) : order + "|" + payload));
        reply(seat, order, replyToken, order + "|" + NetConst.RESPONSE_CODE_SUCCESS);
        int opponent = 1 - role;
        StringJoiner relay = new StringJoiner("|");
        relay.add(String.valueOf(order));
        String[] args = payload.isEmpty() ? new String[0] : payload.split("\\|", -1);
        switch (token) {
            case "PASS" -> pass(match);
            case "SIGNI", "SPELL", "ACTLRIG", "RET", "ATK", "ACT" -> {
                String zone = switch (token) {
                    case "SPELL", "RET" -> "T";
                    default -> "F";
                };
                // SIGNI: card|zonePosition|riseCards; ACT: card|abilityId; the others: cards
                for (int i = 0; i < args.length; i++) {
                    boolean isCard = token.equals("SIGNI") ? i != 1 : !token.equals("ACT") || i == 0;
                    Card card = isCard ? match.cards.get(parseInt(args[i])) : null;
                    relay.add(card == null ? args[i] : show(card, opponent, zone));
                }
            }
            default -> {
            }
        }
        match.done.put(order + "|relay|" + opponent, relay.toString().substring(relay.toString().indexOf('|') + 1));
        push(match, opponent, order, token, relay.toString());
    }

    /** Turn 1 passes the main phase only; later turns main, attack pre, defence (the opponent), SIGNI and LRIG attack. */
    private static boolean isPassTurn(Match match, int role) {
        return match.turn <= 1 || PASSES[match.passes] ? role == match.turnPlayer : role != match.turnPlayer;
    }

    private static void pass(Match match) {
        if (match.turn <= 1 || ++match.passes == PASSES.length) {
            // the end phase runs by itself; the next turn starts with its draw
            match.passes = 0;
            match.turn++;
            match.turnPlayer = 1 - match.turnPlayer;
            match.isDrawPending = true;
            match.onRecord.accept("T|" + match.turn + "|" + match.turnPlayer);
        }
    }

    private void choice(Match match, int role, int order, String token, String payload) {
        Seat seat = match.seats[role];
        if (!match.isStarted && token.equals("SELC")) {
            mulligan(match, role, order, payload);
            return;
        }
        List<String> list = seat.choices.computeIfAbsent(order, k -> new ArrayList<>());
        if (!list.contains(payload)) {
            list.add(payload);
            seat.replay.add(order + "|" + packet(token, payload));
        }
        reply(seat, order, token + "X", order + "|" + NetConst.RESPONSE_CODE_SUCCESS);
    }

    /** The picked cards go back into the deck, as many are dealt again; the answer waits for both players, then the life cloth is set. */
    private void mulligan(Match match, int role, int order, String payload) {
        Seat seat = match.seats[role];
        if (seat.mulligan == null) {
            seat.mulligan = payload;
            seat.replay.add(order + "|" + packet("SELC", payload));
            List<Card> picked = new ArrayList<>();
            for (String id : payload.isEmpty() ? new String[0] : payload.split("\\|")) {
                Card card = match.cards.get(parseInt(id));
                if (card != null && card.zone.equals("H")) {
                    picked.add(card);
                }
            }
            List<Card> dealt = new ArrayList<>(seat.deck.subList(0, Math.min(picked.size(), seat.deck.size())));
            seat.deck.removeAll(dealt);
            dealt.forEach(card -> {
                card.zone = "H";
                card.known[role] = true;
            });
            picked.forEach(card -> {
                card.zone = "D";
                card.known[0] = card.known[1] = false;
            });
            seat.deck.addAll(picked);
            Collections.shuffle(seat.deck);
            match.done.put(order + "|mulligan|" + role, dealt);
        }
        Seat other = match.seats[1 - role];
        if (other.mulligan == null) {
            return;
        }
        if (!match.isStarted) {
            for (Seat s : match.seats) {
                for (int i = 0; i < 7 && !s.deck.isEmpty(); i++) {
                    Card card = s.deck.removeFirst();
                    card.zone = "LC";
                    s.life.add(card);
                }
            }
            match.isStarted = match.isDrawPending = true;
            match.turn = 1;
            match.onRecord.accept("T|1|" + match.turnPlayer);
        }
        for (int r = 0; r < 2; r++) {
            StringJoiner data = new StringJoiner("|");
            data.add(String.valueOf(order)).add(String.valueOf(r));
            Card lrig = match.seats[1 - r].lrig.getFirst();
            // the opponent's centre LRIG is public from here on: a later move shows it by id
            lrig.known[r] = true;
            data.add(shortData(lrig));
            @SuppressWarnings("unchecked")
            List<Card> dealt = (List<Card>) match.done.get(order + "|mulligan|" + r);
            dealt.forEach(card -> data.add(shortData(card)));
            if (dealt.isEmpty()) {
                data.add("0");
            }
            reply(match.seats[r], order, "SELCX", data.toString());
        }
    }

    /* ---------- data requests ---------- */

    /** The answer after the order id, or null while the data does not exist yet (the client asks again). */
    private String answer(Match match, int role, int order, String action) {
        Seat seat = match.seats[role];
        String cached = seat.answers.get(order + "|" + action);
        if (cached != null) {
            return cached;
        }
        String answer = switch (action) {
            case "ActionOpenLRIG" -> openLRIG(match, role);
            case "ActionOpenHand" -> openHand(match, role, order);
            case "ActionDraw" -> draw(match, role, order);
            case "ActionCrush" -> crush(match, role, order);
            case "ActionGrow" -> grow(match, role, order);
            case "ActionEnerCharge" -> enerCharge(match, role, order);
            case "ActionGameEnd" -> {
                // the final hit comes in the turn player's attack
                finish(match, match.turnPlayer);
                yield writeReplay(match, role);
            }
            case "ActionPlayerChoiceInteger", "ActionPlayerChoiceString", "ActionPlayerChoiceMode", "ActionPlayerChoiceZone",
                 "ActionEffectWaitReorder" -> opponentChoice(match, role, order, action);
            default -> {
                if (match.done.containsKey(order + "|relay|" + role)) {
                    // a relayed move asked for again: the data of its push
                    yield (String) match.done.get(order + "|relay|" + role);
                }
                Card refreshed = action.equals("ActionTrash") ? refreshTrash(match, order) : null;
                if (refreshed != null) {
                    yield show(refreshed, role, "T");
                }
                if (CARD_CHOICES.contains(action)) {
                    yield cardChoice(match, role, order, action);
                }
                yield null;
            }
        };
        if (answer != null) {
            seat.answers.put(order + "|" + action, answer);
        }
        return answer;
    }

    private static String openLRIG(Match match, int role) {
        StringJoiner data = new StringJoiner("|");
        data.add(String.valueOf(match.seats[1 - role].lrig.size()));
        match.seats[role].lrig.forEach(card -> data.add(shortData(card)));
        return data.add("0").add("0").add(String.valueOf(match.first)).toString();
    }

    private static String openHand(Match match, int role, int order) {
        if (match.done.putIfAbsent(order + "|hand", true) == null) {
            for (Seat seat : match.seats) {
                for (int i = 0; i < 5 && !seat.deck.isEmpty(); i++) {
                    seat.deck.get(i).zone = "H";
                }
                seat.deck.removeIf(card -> card.zone.equals("H"));
            }
        }
        StringJoiner data = new StringJoiner("|");
        match.cards.values().stream().filter(card -> (card.id > 0) == (role == 0) && card.zone.equals("H"))
                .forEach(card -> {
                    card.known[role] = true;
                    data.add(shortData(card));
                });
        return data.toString();
    }

    /** The draw phase draws 2 (1 in the first turn) for the turn player; an effect draws 1 for the life burst's owner or the turn player. */
    private static String draw(Match match, int role, int order) {
        if (!match.done.containsKey(order + "|draw")) {
            int drawer = match.isDrawPending ? match.turnPlayer : match.burstRole != null ? match.burstRole : match.turnPlayer;
            int count = match.isDrawPending ? (match.turn == 1 ? 1 : 2) : 1;
            match.isDrawPending = false;
            Seat seat = match.seats[drawer];
            List<Card> list = new ArrayList<>(seat.deck.subList(0, Math.min(count, seat.deck.size())));
            seat.deck.removeAll(list);
            refresh(match, drawer, order);
            list.forEach(card -> {
                card.zone = "H";
                card.known[drawer] = true;
            });
            match.done.put(order + "|drawer", drawer);
            match.done.put(order + "|draw", list);
        }
        @SuppressWarnings("unchecked")
        List<Card> drawn = (List<Card>) match.done.get(order + "|draw");
        int drawer = (int) match.done.get(order + "|drawer");
        if (drawer != role) {
            return "~" + drawn.size() + "|" + drawer;
        }
        StringJoiner data = new StringJoiner("|");
        drawn.forEach(card -> data.add(shortData(card)));
        return drawn.isEmpty() ? "0" : data.toString();
    }

    /** The top life cloth card of the turn player's opponent (the one attacked) goes to the check zone. */
    private static String crush(Match match, int role, int order) {
        Card card = (Card) match.done.computeIfAbsent(order + "|crush", k -> {
            int crushed = 1 - match.turnPlayer;
            Seat seat = match.seats[crushed];
            if (seat.life.isEmpty()) {
                return null;
            }
            Card top = seat.life.removeLast();
            top.zone = "F";
            top.known[0] = top.known[1] = true;
            match.burstRole = crushed;
            return top;
        });
        return card == null ? null : shortData(card);
    }

    /**
     * The next LRIG is the LRIG deck's LRIG one level up. The turn player's PAY at this order
     * (ener id|colour pairs, !2 for none, !1 skip) is relayed; a level 0 LRIG grows by itself,
     * paid with the first ener cards.
     */
    private static String grow(Match match, int role, int order) {
        int grower = match.turnPlayer;
        Seat seat = match.seats[grower];
        List<String> pay = match.seats[grower].choices.get(order);
        if (pay == null && seat.level > 0 && !match.done.containsKey(order + "|grow")) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<String> grown = (List<String>) match.done.computeIfAbsent(order + "|grow", k -> {
            Card next = seat.lrig.stream().filter(c -> c.info.type.equals("LRIG") && c.info.level == seat.level + 1 && c.zone.equals("DL")).findFirst().orElse(null);
            List<String> args = new ArrayList<>();
            if (next == null || pay != null && pay.getFirst().equals("!1")) {
                return args;
            }
            if (pay != null) {
                args.addAll(List.of(pay.getFirst().split("\\|", -1)));
            } else {
                List<Card> ener = match.cards.values().stream().filter(c -> (c.id > 0) == (grower == 0) && c.zone.equals("E")).toList();
                if (ener.size() < next.info.cost) {
                    return args;
                }
                ener.subList(0, next.info.cost).forEach(c -> args.addAll(List.of(String.valueOf(c.id), String.valueOf(next.info.color))));
            }
            for (int i = 0; i + 1 < args.size(); i += 2) {
                Card card = match.cards.get(parseInt(args.get(i)));
                if (card != null) {
                    card.zone = "T";
                }
            }
            seat.level++;
            args.addFirst(String.valueOf(next.id));
            return args;
        });
        if (grown.isEmpty()) {
            return "0";
        }
        StringJoiner data = new StringJoiner("|");
        Card next = match.cards.get(parseInt(grown.getFirst()));
        data.add(show(next, role, "F"));
        grown.subList(1, grown.size()).forEach(data::add);
        return data.toString();
    }

    /**
     * The turn player's ener phase charge is their choice, which only the opponent asks for; a
     * charge both ask for is an effect's: the top card of the deck of the life burst's owner or
     * the turn player.
     */
    private static String enerCharge(Match match, int role, int order) {
        if (role != match.turnPlayer && (match.seats[1 - role].choices.containsKey(order) || !match.done.containsKey(order + "|charge"))) {
            return cardChoice(match, role, order, "ActionEnerCharge");
        }
        Card card = (Card) match.done.computeIfAbsent(order + "|charge", k -> {
            int charger = match.burstRole != null ? match.burstRole : match.turnPlayer;
            Seat seat = match.seats[charger];
            Card top = seat.deck.isEmpty() ? null : seat.deck.removeFirst();
            refresh(match, charger, order);
            return top;
        });
        return card == null ? null : show(card, role, "E");
    }

    /**
     * A deck that ran out with cards in the trash is refreshed (RuleProcessing.processRefresh): the
     * trash goes back into the deck, shuffled and unseen, and the top life cloth card is kept for
     * the next trash request; the turn player's second refresh in a turn ends the turn.
     */
    private static void refresh(Match match, int role, int order) {
        Seat seat = match.seats[role];
        List<Card> trash = match.cards.values().stream().filter(c -> (c.id > 0) == (role == 0) && c.zone.equals("T") && !seat.lrig.contains(c)).toList();
        if (!seat.deck.isEmpty() || trash.isEmpty()) {
            return;
        }
        trash.forEach(card -> {
            card.zone = card.left = "D";
            card.known[0] = card.known[1] = false;
        });
        seat.deck.addAll(trash);
        Collections.shuffle(seat.deck);
        if (!seat.life.isEmpty()) {
            seat.lifeTrash = seat.life.removeLast();
            seat.refreshOrder = order;
        }
        if (role == match.turnPlayer && (int) match.done.merge("refreshes|" + match.turn, 1, (a, b) -> (int) a + (int) b) == 2) {
            match.passes = PASSES.length - 1;
            pass(match);
        }
    }

    /** The life cloth card a refresh trashes: the answer to the first trash request after it, at that order for both players. */
    private static Card refreshTrash(Match match, int order) {
        return (Card) match.done.computeIfAbsent(order + "|refresh", k -> {
            for (Seat seat : match.seats) {
                if (seat.lifeTrash != null && order > seat.refreshOrder) {
                    Card card = seat.lifeTrash;
                    seat.lifeTrash = null;
                    return card;
                }
            }
            return null;
        });
    }

    /** The opponent's choice at this order, as sent (numbers, zone labels). */
    private static String opponentChoice(Match match, int role, int order, String action) {
        List<String> list = match.seats[1 - role].choices.get(order);
        if (list == null) {
            return null;
        }
        int taken = (int) match.done.getOrDefault(order + "|taken|" + role, 0);
        if (taken >= list.size()) {
            return null;
        }
        match.done.put(order + "|taken|" + role, taken + 1);
        return list.get(taken);
    }

    /** The opponent's card choice at this order, with the card ids shown as card data; the cards become public. */
    private static String cardChoice(Match match, int role, int order, String action) {
        String payload = opponentChoice(match, role, order, action);
        if (payload == null) {
            return null;
        }
        String zone = switch (action) {
            case "ActionEnerCharge", "ActionPutInEner" -> "E";
            case "ActionEnerPay", "ActionDiscard", "ActionTrash" -> "T";
            case "ActionAddToHand" -> "H";
            default -> "F";
        };
        StringJoiner data = new StringJoiner("|");
        for (String arg : payload.split("\\|", -1)) {
            Card card = arg.matches("-?\\d+") ? match.cards.get(Integer.parseInt(arg)) : null;
            data.add(card == null ? arg : show(card, role, zone));
        }
        return data.toString();
    }

    /**
     * The card as the viewer may see it: the id alone once the viewer knows it, otherwise
     * id~imageSet~zone (the hidden zone it leaves). It then moves to the given zone; the other
     * player learns it through their own request or push.
     */
    private static String show(Card card, int viewer, String zone) {
        String data = card.known[viewer] ? String.valueOf(card.id) : card.id + "~" + CardDataImageSet.compressImageSetData(card.imageSet) + "~" + (card.isPublic() ? card.left : card.zone);
        if (!card.isPublic()) {
            card.left = card.zone;
        }
        card.zone = zone;
        card.known[viewer] = true;
        return data;
    }

    private static String shortData(Card card) {
        return card.id + "~" + CardDataImageSet.compressImageSetData(card.imageSet);
    }

    /* ---------- end of the game ---------- */

    private void surrender(Match match, int role, SocketAddress from) {
        if (!match.isOver) {
            // each replay ends with the result (GG: order|checksum|1 win, 0 loss); the winner gets it pushed
            int order = nextOrder(match);
            match.seats[role].replay.add(order + "|" + packet("GG", order + "||0"));
            match.seats[1 - role].replay.add(order + "|" + packet("GG", order + "||1"));
            finish(match, 1 - role);
            String checksum = writeReplay(match, 1 - role);
            match.seats[1 - role].pushes.put(order, packet("GG", order + "|" + checksum));
            send(match.seats[1 - role].address, "GG", order + "|" + checksum);
        }
        send(from, "GGX", NetConst.RESPONSE_CODE_SUCCESS + "|" + writeReplay(match, role));
    }

    /** After every order either player's replay holds (requests too, not only moves). */
    private static int nextOrder(Match match) {
        return Arrays.stream(match.seats).flatMap(seat -> seat.replay.stream()).filter(line -> line.matches("\\d+\\|.*"))
                .mapToInt(line -> parseInt(line.substring(0, line.indexOf('|')))).max().orElse(0) + 1;
    }

    /** Once: the game is over, listed in game/service/recent_games (the host's replay) and no longer live. */
    private void finish(Match match, int winner) {
        if (match.done.putIfAbsent("finished", true) != null) {
            return;
        }
        match.isOver = true;
        match.winner = winner;
        String line = writeReplay(match, 0) + "|" + match.version + "|" + match.seats[0].name + "|" + match.seats[1].name + "||" + match.gameId + "|"
                + match.formatId + "|" + overview(match, 0);
        try {
            Files.writeString(dataFolder.resolve("game/service/recent_games"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            System.err.println(ex);
        }
        match.onRecord.accept("A");
    }

    /** Spectators poll game/downloads/temp/spec/<gameId>.replay: the host's replay, its lines appended whole as they come (and DC/RC for the host's drop). */
    private synchronized void spectate() {
        for (Match match : matches.values()) {
            List<String> lines = match.seats[0].replay;
            if (match.specLines == lines.size()) {
                continue;
            }
            StringBuilder text = new StringBuilder(match.specLines == 0 ? header(match, 0) + "\n" : "");
            lines.subList(match.specLines, lines.size()).forEach(line -> text.append(line).append('\n'));
            match.specLines = lines.size();
            spectate(match, text);
        }
    }

    private static void spectate(Match match, CharSequence text) {
        try {
            Files.writeString(dataFolder.resolve("game/downloads/temp/spec/" + match.gameId + ".replay"), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    /** turns|isWin|own centre|left|right LRIG|the opponent's|own and the opponent's life cloth count (no assists here). */
    private static String overview(Match match, int role) {
        String[] lrig = new String[2];
        for (int r = 0; r < 2; r++) {
            Seat seat = match.seats[r];
            lrig[r] = seat.lrig.stream().filter(c -> c.info.type.equals("LRIG") && c.info.level == seat.level).map(c -> c.imageSet).findFirst().orElse("");
        }
        return match.turn + "|" + (match.winner == role) + "|" + lrig[role] + "|||" + lrig[1 - role] + "|||" + match.seats[role].life.size() + "|" + match.seats[1 - role].life.size();
    }

    private static String header(Match match, int role) {
        return "O!b|" + match.version + "|" + match.seats[role].name + "|" + match.seats[1 - role].name + "|" + role + "|" + match.gameId + "|" + match.formatId;
    }

    /** Writes the player's replay under data/game/downloads/temp/ and gives its checksum (the file name). */
    private String writeReplay(Match match, int role) {
        Seat seat = match.seats[role];
        List<String> lines = new ArrayList<>();
        lines.add(header(match, role));
        if (match.winner != null) {
            // the Info line of a finished game (a reconnect snapshot must have none)
            lines.add("Info|" + overview(match, role));
        }
        lines.addAll(seat.replay);
        String text = String.join("\n", lines) + "\n";
        String checksum = UtilHash.generateChecksum(text);
        try {
            Path folder = dataFolder.resolve("game/downloads/temp");
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(checksum + ".replay"), text);
        } catch (IOException ex) {
            System.err.println(ex);
            return NetConst.RESPONSE_CODE_CORRUPTED_DATA;
        }
        return checksum;
    }

    /** Resends unconfirmed pushes; a player without heartbeats for a few seconds is gone (DC to the opponent), and back (RC). */
    private synchronized void tick() {
        long now = System.currentTimeMillis();
        for (Match match : matches.values()) {
            for (int role = 0; role < 2; role++) {
                Seat seat = match.seats[role];
                if (seat.address == null) {
                    continue;
                }
                boolean isGone = now - seat.lastSeen > DISCONNECT_AFTER;
                if (isGone != seat.isGone && !match.isOver) {
                    seat.isGone = isGone;
                    // out of the order sequence; the replay marks it with a bare DC or RC line
                    int order = -(++match.notices);
                    push(match, 1 - role, order, isGone ? "DC" : "RC", String.valueOf(order));
                    match.seats[1 - role].replay.set(match.seats[1 - role].replay.size() - 1, isGone ? "DC" : "RC");
                    if (role == 0 && match.specLines > 0) {
                        // the spectators' host replay has no line for the host's own drop: the notice follows its lines
                        spectate();
                        spectate(match, isGone ? "DC\n" : "RC\n");
                    }
                }
                for (String packet : seat.isGone ? List.<String>of() : seat.pushes.values()) {
                    send(seat.address, packet.substring(0, packet.indexOf('$')), packet.substring(packet.indexOf('#') + 1));
                }
            }
        }
    }

    /* ---------- sending ---------- */

    private void push(Match match, int role, int order, String token, String data) {
        Seat seat = match.seats[role];
        String packet = packet(token, data);
        seat.pushes.put(order, packet);
        seat.replay.add(order + "|" + packet);
        send(seat.address, token, data);
    }

    private void reply(Seat seat, int order, String token, String data) {
        String line = order + "|" + packet(token, data);
        if (!seat.replay.contains(line)) {
            seat.replay.add(line);
        }
        send(seat.address, token, data);
    }

    private static String packet(String token, String data) {
        return token + "$" + UtilHash.generateChecksum(data) + "#" + data;
    }

    private void send(SocketAddress to, String token, String data) {
        if (to == null) {
            return;
        }
        byte[] buffer = packet(token, data).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(buffer, buffer.length, to));
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    /* ---------- decks and cards ---------- */

    /** PREFIX=num[:copies],num...|PREFIX=... after the replacements are undone, as image sets. */
    private static List<String> expandDeck(String compressed) {
        List<String> imageSets = new ArrayList<>();
        for (String group : CardDataImageSet.decompressImageSetData(compressed).split("\\|")) {
            String[] prefix = group.split("=", 2);
            if (prefix.length < 2) {
                continue;
            }
            for (String entry : prefix[1].split(",")) {
                String[] copies = entry.split(":");
                for (int i = 0; i < (copies.length > 1 ? parseInt(copies[1]) : 1); i++) {
                    imageSets.add(prefix[0] + "-" + copies[0]);
                }
            }
        }
        return imageSets;
    }

    /** The type, level, colour and ener cost of each card, read from the card sources the client compiles (./cards). */
    private static synchronized void loadCards() {
        if (!CARDS.isEmpty()) {
            return;
        }
        Path folder = Files.isDirectory(Path.of("cards")) ? Path.of("cards") : Path.of("001_batoru/game/cards");
        try (var files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String text = Files.readString(file);
                Matcher imageSet = Pattern.compile("setImageSets\\(\"([^\"]+)\"").matcher(text);
                if (!imageSet.find()) {
                    continue;
                }
                Matcher type = Pattern.compile("setType\\(CardType\\.(\\w+)").matcher(text);
                Matcher level = Pattern.compile("setLevel\\((\\d+)").matcher(text);
                Matcher color = Pattern.compile("setColor\\(CardColor\\.(\\w+)").matcher(text);
                Matcher cost = Pattern.compile("setCost\\(Cost\\.color\\(CardColor\\.\\w+, (\\d+)\\)").matcher(text);
                char colorLabel = color.find() ? switch (color.group(1)) {
                    case "WHITE" -> 'W';
                    case "BLUE" -> 'B';
                    case "GREEN" -> 'G';
                    case "BLACK" -> 'K';
                    default -> 'R';
                } : 'R';
                CARDS.put(imageSet.group(1), new CardInfo(type.find() ? type.group(1) : "SIGNI",
                        level.find() ? Integer.parseInt(level.group(1)) : 0, colorLabel, cost.find() ? Integer.parseInt(cost.group(1)) : 0));
            }
        } catch (IOException ex) {
            System.err.println("No card sources in " + folder + ": " + ex);
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
