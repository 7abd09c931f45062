/*
 * Stand-in for the Allerio message server's STOMP side, for tests and tries: a SockJS endpoint at
 * "/" + stub.websocket-endpoint with a simple broker for /topic. Every ACK frame's id header is kept
 * with the batch receipts, and dropAll() closes every session, as a server that goes down would.
 */
package com.allerio.stub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

/**
 * Spring calls these configurer hooks at start-up. The inbound-channel interceptor hands the id
 * header of each ACK frame to MessageServerStub.keepReceipt before passing the frame on unchanged.
 * The transport decorator adds each WebSocket session to a concurrent set when it opens and
 * removes it when it closes, and dropAll walks that set, closing each session with SERVER_ERROR.
 */
@Configuration
@EnableWebSocketMessageBroker
public class TopicServerStub implements WebSocketMessageBrokerConfigurer {

    @Value("${stub.websocket-endpoint:allerio-websocket}")
    private String endpoint;

    @Autowired
    private ApplicationContext context;

    private final Set<WebSocketSession> sessions = ConcurrentHashMap.newKeySet();

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/" + endpoint).withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
        // no destination cache: lookups while a subscription is added could leave it stale
        registry.setCacheLimit(0);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor accessor = StompHeaderAccessor.wrap(message);
                if (StompCommand.ACK.equals(accessor.getCommand())) {
                    context.getBean(MessageServerStub.class).keepReceipt(accessor.getFirstNativeHeader("id"));
                }
                return message;
            }
        });
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
        registration.addDecoratorFactory(handler -> new WebSocketHandlerDecorator(handler) {
            @Override
            public void afterConnectionEstablished(WebSocketSession session) throws Exception {
                sessions.add(session);
                super.afterConnectionEstablished(session);
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
                sessions.remove(session);
                super.afterConnectionClosed(session, closeStatus);
            }
        });
    }

    /** Closes every client session. */
    public void dropAll() throws Exception {
        for (WebSocketSession session : sessions) {
            session.close(CloseStatus.SERVER_ERROR);
        }
    }
}
