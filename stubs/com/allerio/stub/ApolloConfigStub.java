/*
 * Stand-in for the part of Apollo's meta and config services that the Apollo client calls, for
 * tests and tries: the service list, the config query (answering the values of the stand-in's
 * settings stub.apollo.<key>, for any app, cluster and namespace) and the long poll for changes,
 * which is left to time out, as no value changes.
 */
package com.allerio.stub;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import com.alibaba.fastjson.JSONObject;

@RestController
public class ApolloConfigStub {

    @Autowired
    private Environment environment;

    @GetMapping(value = "/services/config", produces = MessageServerStub.JSON_UTF8)
    public String configServices() {
        JSONObject service = MessageServerStub.data("appName", "APOLLO-CONFIGSERVICE");
        service.put("instanceId", "stub");
        service.put("homepageUrl", ServletUriComponentsBuilder.fromCurrentContextPath().toUriString() + "/");
        return JSONObject.toJSONString(Collections.singletonList(service));
    }

    @GetMapping(value = "/configs/{appId}/{cluster}/{namespace:.+}", produces = MessageServerStub.JSON_UTF8)
    public String config(@PathVariable String appId, @PathVariable String cluster, @PathVariable String namespace) {
        Map<String, String> values = Binder.get(environment)
                .bind("stub.apollo", Bindable.mapOf(String.class, String.class)).orElse(Collections.emptyMap());
        JSONObject config = MessageServerStub.data("appId", appId);
        config.put("cluster", cluster);
        config.put("namespaceName", namespace);
        config.put("configurations", values);
        config.put("releaseKey", Integer.toHexString(values.hashCode()));
        return config.toJSONString();
    }

    @GetMapping("/notifications/v2")
    public DeferredResult<ResponseEntity<String>> notifications() {
        return new DeferredResult<>(60000L, ResponseEntity.status(HttpStatus.NOT_MODIFIED).build());
    }
}
