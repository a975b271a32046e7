/*
 * Static registry that pairs sent commands with their replies. A handler is stored under a message
 * key, or for special commands under the command name, together with its own Timer set to 10
 * seconds. When a reply comes in, dealInstructionHandler or dealTeShuInstructionHandler calls
 * startInstruction and drops the handler and timer; if none comes first, the timer calls
 * endInstruction and drops them. isOneOrTwo sorts command names by the two static lists, and
 * dealInstructionHandler only dispatches replies whose command, with "_ret" removed, is in the
 * second list.
 */
package app.ZenneVia;

import app.telvivel.bean.Chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class BaseObservableN extends Observable {

    /**
     * Keyed by chat.messagekey, so there is at most one pending handler per message key.
     */
    private static HashMap<String, InstructionHandler> handlerHashMap = new HashMap<>();
    private static HashMap<String, TeShuInstructionHandler> teShuHandlerHashMap = new HashMap<>();
    private static HashMap<String, Timer> timerHashMap = new HashMap<>();
    private static HashMap<String, Timer> teShuTimerHashMap = new HashMap<>();
    private static String one = "deletebuddy";

    /**
     * Split on commas in the static block; each name becomes one entry of list2.
     */
    private static String two = "modifygroup,getgroupinfoV2,groupuserlist,addbuddy,getbuddy,deletegroup,batchInviteCreate," +
            "batchInvite,getgrouplist,exitgroup,kick,movetoteam,getbuddyV3,getgroupuserlist,batchkick";
    private static List<String> teshuCommand = new ArrayList<>();
    private static ArrayList<String> list1 = new ArrayList<String>();
    private static ArrayList<String> list2 = new ArrayList<String>();

    static {
        String[] ones = one.split(",");
        for (int i = 0; i < ones.length; i++) {
            list1.add(ones[i]);
        }
        String[] twos = two.split(",");
        for (int i = 0; i < twos.length; i++) {
            list2.add(twos[i]);
        }
        teshuCommand.add("getallbytime");
        teshuCommand.add("getgroupuserlistpaging");
    }


    /**
     *判断command命令属于类型
     */
    public static String isOneOrTwo(String command) {
        // Returns "one", "two" or "" when the name is in neither list; e.g. "deletebuddy" gives
        // "one", "kick" gives "two", "chat" gives "".
        String str = "";
        for (int i = 0; i < list1.size(); i++) {
            if (command.equals(list1.get(i))) {
                str = "one";
                break;
            }
        }
        if ("".equals(str)) {
            for (int i = 0; i < list2.size(); i++) {
                if (command.equals(list2.get(i))) {
                    str = "two";
                }
            }
        }
        return str;
    }


    public interface InstructionHandler {
        void startInstruction(Chat chat);

        void endInstruction(Chat chat);
    }

    public interface TeShuInstructionHandler {
        void startInstruction(String apibackjson);

        void endInstruction(String apibackjson);
    }

    public static void dealInstructionHandler(String messagekey, Chat chat) {
        String command = "command";
        if (chat != null) {
            // Removes every "_ret", so the reply "getbuddy_ret" becomes "getbuddy", which
            // classifies as "two" and is dispatched.
            command = chat.command.replaceAll("_ret", "");
        }
        // A reply with no pending handler, for example one arriving after the timeout removed it,
        // is ignored.
        InstructionHandler instructionHandler = handlerHashMap.get(messagekey);
        if (instructionHandler == null)
            return;
        if (!"command".equals(command)) {
            String str = isOneOrTwo(command);
            if (!"two".equals(str)) return;
        } else {
            if (!"one".equals(isOneOrTwo(command))) return;
        }
        try {
            instructionHandler.startInstruction(chat);
            // Removal after a successful call stops the timeout from also calling endInstruction,
            // and its timer is cancelled. If startInstruction throws, the handler stays and the
            // timeout still fires.
            handlerHashMap.remove(messagekey);
            timerHashMap.remove(messagekey).cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addInstructionHandler(final Chat chat, InstructionHandler InstructionHandler) {
        handlerHashMap.put(chat.messagekey, InstructionHandler);
        // Each registration gets its own Timer and so its own background thread, which cancel
        // later ends.
        final Timer timer = new Timer();
        timerHashMap.put(chat.messagekey, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Re-reads the map so a handler already served by a reply is not also ended by the
                // timeout.
                InstructionHandler instructionHandler = handlerHashMap.get(chat.messagekey);
                if (instructionHandler != null) {
                    instructionHandler.endInstruction(chat);//默认执行超过十秒后处理
                    handlerHashMap.remove(chat.messagekey);
                    timerHashMap.remove(chat.messagekey);
                    timer.cancel();
                }
            }
        }, 10000);
    }

    /**
     * 添加特殊指令
     */
    public static void addTeShuInstructionHandler(final String command, TeShuInstructionHandler InstructionHandler) {
        // Keyed by command name, so only one handler per special command can be pending at a time.
        teShuHandlerHashMap.put(command, InstructionHandler);
        final Timer timer = new Timer();
        teShuTimerHashMap.put(command, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TeShuInstructionHandler instructionHandler = teShuHandlerHashMap.get(command);
                if (instructionHandler != null) {
                    // On timeout the handler receives "" instead of a reply body.
                    instructionHandler.endInstruction("");//默认执行超过十秒后处理
                    teShuHandlerHashMap.remove(command);
                    teShuTimerHashMap.remove(command);
                    timer.cancel();
                }
            }
        }, 10000);
    }

    public static void dealTeShuInstructionHandler(String command, String message) {
        TeShuInstructionHandler instructionHandler = teShuHandlerHashMap.get(command);
        if (instructionHandler == null)
            return;
        try {
            // The handler gets the raw reply message string.
            instructionHandler.startInstruction(message);
            teShuHandlerHashMap.remove(command);
            teShuTimerHashMap.remove(command).cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 看是否是特殊输入的指令标记
     */
    public static String getTeShuCommand(String message) {
        // Returns the registered command whose name plus "_ret" appears anywhere in the message,
        // or "" if none; e.g. a message containing "getallbytime_ret" gives "getallbytime" when
        // that handler is pending, and if several match, the last in HashMap iteration order wins.
        String str = "";
        Iterator<Map.Entry<String, TeShuInstructionHandler>> iterator = teShuHandlerHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TeShuInstructionHandler> entry = iterator.next();
            if (message.contains(entry.getKey() + "_ret")) str = entry.getKey();
        }
        return str;
    }


}
