package rest.enums;

// The API environment that ApiService talks to; its settings in api.properties start with the lower-case name
public enum ExecutionMode {
    STAGING
}
