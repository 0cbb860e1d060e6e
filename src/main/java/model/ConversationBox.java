package model;

import java.util.List;

/** One page of the inbox. */
public class ConversationBox {
    public List<Conversation> conversations;
}
