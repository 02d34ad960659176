/*
 * Builds sample inbox data once at class load. It creates a list of two incoming messages and a
 * map of two threads keyed 1 and 2, each holding an incoming message followed by a reply from the
 * signed-in user. Users come from UserData, and timestamps are set relative to the moment the
 * class loads. Each message's second constructor argument equals the key of the thread it is
 * stored under.
 */
package com.valletec.match.matchtemplate.mocks;

import android.util.Log;

import com.valletec.match.matchtemplate.models.MessageOld;
import com.valletec.match.matchtemplate.models.UserMock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageData
{
    private static List<MessageOld> messageList = new ArrayList<>();
    /**
     * Thread id mapped to its messages, oldest first.
     */
    private static Map<Integer, List> messageThreadList = new HashMap<>();

    static {
        // Any exception is logged and the remaining steps are skipped. If UserData has no
        // signed-in user, getId throws after both inbox messages are added, so getMessageList
        // still returns two messages while both thread lookups return null.
        try {
            // message threads
            UserMock sender = UserData.getUser(4);
            // Dated 300000 ms, 5 minutes, before class load. The second message, at 600000 ms, is
            // 10 minutes old, so messageList runs newest first.
            MessageOld message = new MessageOld(1,
                                             1,
                                             sender,
                                             "Business Networking Request",
                                             new StringBuffer("I would like to network with you. Call me at 555-010-0123."),
                                             new Date(System.currentTimeMillis() - 300000));
            messageList.add(message);
            sender = UserData.getUser(5);
            MessageOld message2 = new MessageOld(2,
                                        2,
                                        sender,
                                        "Hello From Twitter",
                                        new StringBuffer("Let's set up a time to meet at this conference."),
                                        new Date(System.currentTimeMillis() - 600000));
            messageList.add(message2);

            List<MessageOld> messageThreadList1 = new ArrayList<>();
            // The reply author is the signed-in user, fetched again from UserData's table by its
            // id.
            UserMock recipient = UserData.getUser(UserData.getCurrentSignedInUser().getId());
            MessageOld rmessage = new MessageOld(3,
                                              1,
                                              recipient,
                                              "",
                                              new StringBuffer("Thank you for contacting me. Yes, let's meet at the conference."),
                                              new Date(System.currentTimeMillis() - 10000));
            MessageOld rmessage2 = new MessageOld(4,
                                               2,
                                               recipient,
                                               "",
                                               new StringBuffer("Thank you for contacting me. Yes, let's meet at the conference."),
                                               new Date(System.currentTimeMillis() - 10000));
            // This is the same object stored in messageList, so the type set here is also seen
            // through getMessageList.
            message.setType("sender");

            rmessage.setType("recipient");

            messageThreadList1.add(message);
            messageThreadList1.add(rmessage);

            messageThreadList.put(1, messageThreadList1);

            // second  thread
            List<MessageOld> messageThreadList2 = new ArrayList<>();
            // Thread 2 follows the same order as thread 1: the "sender" message first, then the
            // "recipient" reply.
            message2.setType("sender");
            rmessage2.setType("recipient");
            messageThreadList2.add(message2);

            // Set 4 seconds before load, so thread 2's reply is newer than thread 1's reply, which
            // is 10 seconds old.
            Date dateReceived = new Date(System.currentTimeMillis() - 4000);
            StringBuffer rMessageStrbuff = new StringBuffer("Let's meet at the conference.");
            // Thread 2 holds this newly built reply with the shorter text, not the object built
            // earlier under the same variable.
            rmessage2 = new MessageOld(4,
                                     2,
                                     recipient,
                                     "",
                                     rMessageStrbuff,
                                     dateReceived);
            rmessage2.setType("recipient");
            messageThreadList2.add(rmessage2);

            messageThreadList.put(2, messageThreadList2);
        }
        catch(Exception e) {
            Log.e("MessageData", e.getLocalizedMessage());
        }
    }

    /**
     * Both getters return the stored collections themselves. A thread id other than 1 or 2 gives
     * null.
     */
    public static List<MessageOld> getMessageList() { return messageList; }
    public static List<MessageOld> getMessageThreadList(int id)  {return messageThreadList.get(id); }
}
