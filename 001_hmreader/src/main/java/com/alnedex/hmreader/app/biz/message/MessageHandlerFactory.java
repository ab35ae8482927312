/*
 * Maps a Message's scene number to a processor that handles it, building a new MessageProcessor
 * object on every call instead of keeping any shared instances.
 */
package com.alnedex.hmreader.app.biz.message;

import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.message.impl.DefaultProcessor;
import com.alnedex.hmreader.app.biz.message.impl.MessageProcessor;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene0;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene1;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene10;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene11;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene12;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene13;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene2;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene3;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene4;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene6;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene7;
import com.alnedex.hmreader.app.biz.message.impl.ProcessorScene8;

public class MessageHandlerFactory {

    /**
     * Reads msg.scene directly, so msg must not be null; scenes 0 to 4, 6 to 8 and 10 to 13 each
     * get their own processor class.
     */
    public static MessageProcessor createHandler(Message msg) {
        MessageProcessor handler;
        // Each listed case creates a new processor object, so two messages handled one after
        // another never share processor state.
        switch (msg.scene) {
            case 0:
                handler = new ProcessorScene0();
                break;
            case 1:
                handler = new ProcessorScene1();
                break;
            case 2:
                handler = new ProcessorScene2();
                break;
            case 3:
                handler = new ProcessorScene3();
                break;
            case 4:
                handler = new ProcessorScene4();
                break;
            case 6:
                handler = new ProcessorScene6();
                break;
            case 7:
                handler = new ProcessorScene7();
                break;
            case 8:
                handler = new ProcessorScene8();
                break;
            case 10:
                handler = new ProcessorScene10();
                break;
            case 11:
                handler = new ProcessorScene11();
                break;
            case 12:
                handler = new ProcessorScene12();
                break;
            case 13:
                handler = new ProcessorScene13();
                break;
            // Any other scene, for example 5, 9 or a negative value, falls through to
            // DefaultProcessor, so the result is never null; scene 5 passes SceneMessageFilter yet
            // lands here.
            default:
                handler = new DefaultProcessor();
        }
        return handler;
    }
}
