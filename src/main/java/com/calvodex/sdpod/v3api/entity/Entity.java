/*
 * Loads all entity definitions once from entities.json into a shared static map keyed by
 * lower-case name. Each question about an entity is answered by reading its definition JSON on
 * demand; only the field map and the handler are built ahead. Fields are created in definition
 * order at construction. getByName resolves names and plurals against the shared map, and
 * getHandlerInstance creates the handler reflectively on first use and keeps it. Entity does not
 * override equals, and getByName always returns the cached instances, so comparing entities means
 * comparing instances.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.operation.Operation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, defined in the classpath resource entities.json: "name", "plural",
 * "handler" (class, default DefaultEntityHandler), "tables" (first = base table), "identifier"
 * (field name, default "id"), "history_table", "history_diff_table", "history_fk_column", flags
 * ("history_needed", "sub_entity_history_needed", "sys_log_enabled",
 * "field_name_in_history_diff", "trashable"), "parent" (for isDescendantOf), "personality",
 * "operations" ([{name, roles}]) and "fields".
 */
public class Entity {

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
    private static final String DEFAULT_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";
    private static Map<String, Entity> entities;

    protected final JSONObject definition;
    /**
     * LinkedHashMap keeps definition order; a repeated field name replaces the earlier field but
     * keeps its original position.
     */
    protected final Map<String, Field> fields = new LinkedHashMap<>();
    private APIHandler handler;

    protected Entity(JSONObject definition) {
        this.definition = definition;
        JSONArray fieldDefs = definition.optJSONArray("fields");
        if (fieldDefs != null) {
            for (int i = 0; i < fieldDefs.length(); i++) {
                Field field = new Field(this, fieldDefs.getJSONObject(i));
                fields.put(field.getName(), field);
            }
        }
    }

    /** Reads entities.json once; a broken resource is logged and leaves no entities. */
    public static synchronized Map<String, Entity> getEntities() {
        if (entities == null) {
            Map<String, Entity> map = new LinkedHashMap<>();
            try (InputStream in = Entity.class.getClassLoader().getResourceAsStream("entities.json")) {
                JSONArray defs = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < defs.length(); i++) {
                    JSONObject def = defs.getJSONObject(i);
                    // A later definition whose name matches an earlier one, ignoring case,
                    // replaces it.
                    Entity entity = def.has("sub_module_id") ? new DynamicEntity(def) : new Entity(def);
                    map.put(entity.getName().toLowerCase(), entity);
                }
            } catch (Exception e) {
                // Entities parsed before a failure stay in the map; a missing resource fails on
                // the null stream and leaves the map empty.
                LOGGER.log(Level.SEVERE, "Cannot load entities.json", e);
            }
            // The map is cached even after a failure, so the resource is never read again.
            entities = map;
        }
        return entities;
    }

    /** By name or plural name, ignoring case; null when unknown. */
    public static Entity getByName(String name) {
        if (name == null) {
            return null;
        }
        Map<String, Entity> all = getEntities();
        // The direct lookup covers names, and the plurals are scanned in file order only on a
        // miss, so a name wins over another entity's equal plural.
        Entity entity = all.get(name.toLowerCase());
        if (entity == null) {
            for (Entity candidate : all.values()) {
                if (name.equalsIgnoreCase(candidate.getPlural())) {
                    return candidate;
                }
            }
        }
        return entity;
    }

    public String getName() {
        return definition.getString("name");
    }

    public String getPlural() {
        // Without "plural" this is the name plus "s", so "request" gives "requests".
        return definition.optString("plural", getName() + "s");
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public Field getFieldByName(String name) {
        return name == null ? null : fields.get(name);
    }

    public Field getIdentifierField() {
        return fields.get(definition.optString("identifier", "id"));
    }

    /** The base table first, then every other table of the definition or of the fields. */
    public List<String> getAllTables() {
        List<String> tables = new ArrayList<>();
        JSONArray declared = definition.optJSONArray("tables");
        if (declared != null) {
            declared.forEach(t -> tables.add(t.toString()));
        }
        Field id = getIdentifierField();
        // The identifier's table stands in as the base only when no tables are declared. Field
        // tables then follow in field order, skipping any already listed (ignoring case), so the
        // base stays first as getSelectQueryWithoutSelectColumns needs.
        if (tables.isEmpty() && id != null && id.getTableName() != null) {
            tables.add(id.getTableName());
        }
        for (Field field : fields.values()) {
            if (field.getTableName() != null && tables.stream().noneMatch(field.getTableName()::equalsIgnoreCase)) {
                tables.add(field.getTableName());
            }
        }
        return tables;
    }

    public String getHistoryTable() {
        return definition.optString("history_table", null);
    }

    public String getHistoryDiffTable() {
        return definition.optString("history_diff_table", null);
    }

    public String getHistoryFKCol() {
        return definition.optString("history_fk_column", null);
    }

    public boolean isHistoryNeeded() {
        // Needs both the flag and a history_table; either one alone gives false.
        return definition.optBoolean("history_needed") && getHistoryTable() != null;
    }

    public boolean isSubEntityHistoryNeeded() {
        return definition.optBoolean("sub_entity_history_needed");
    }

    public boolean isSysLogEnabled() {
        return definition.optBoolean("sys_log_enabled");
    }

    public boolean isFieldNameInHistoryDiff() {
        return definition.optBoolean("field_name_in_history_diff");
    }

    public boolean isTrashable() {
        return definition.optBoolean("trashable");
    }

    public boolean isDynamicEntity() {
        return false;
    }

    public String getPersonalityName() {
        return definition.optString("personality", null);
    }

    /** True when other is this entity's parent, grandparent, ... (named by "parent"). */
    public boolean isDescendantOf(Entity other) {
        if (other == null) {
            return false;
        }
        Entity parent = getByName(definition.optString("parent", null));
        // The walk stops at the end of the chain or when it returns to this entity. With c's
        // parent b and b's parent a, c.isDescendantOf(a) checks b, then a, and returns true.
        while (parent != null && parent != this) {
            if (parent.equals(other)) {
                return true;
            }
            parent = parent.definition.has("parent") ? getByName(parent.definition.getString("parent")) : null;
        }
        return false;
    }

    /**
     * The named operation of "operations", or null when the entity does not offer it. Without
     * "operations" the entity offers add, get, get_list, update and delete to everyone.
     */
    public Operation getOperation(String name) {
        JSONArray operations = definition.optJSONArray("operations");
        if (operations == null) {
            // Any name outside these five gives null; Operation(null) carries no role list.
            return List.of("add", "get", "get_list", "update", "delete").contains(name) ? new Operation(null) : null;
        }
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject op = operations.getJSONObject(i);
            if (name.equals(op.optString("name"))) {
                List<String> roles = new ArrayList<>();
                JSONArray r = op.optJSONArray("roles");
                for (int j = 0; r != null && j < r.length(); j++) {
                    roles.add(r.getString(j));
                }
                // An operation listed without roles gets an empty role list, unlike the default
                // operations.
                return new Operation(roles);
            }
        }
        return null;
    }

    /** The handler named by "handler", created once through its (Entity) constructor. */
    public synchronized APIHandler getHandlerInstance() throws SDPAPIException {
        if (handler == null) {
            String className = definition.optString("handler", DEFAULT_HANDLER);
            try {
                // The handler class needs a public constructor that takes an Entity.
                handler = (APIHandler) Class.forName(className).getConstructor(Entity.class).newInstance(this);
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOGGER.log(Level.SEVERE, "Cannot create handler " + className, e);
                // A failure is not cached, so every later call tries again and throws 4000 again.
                throw new SDPAPIException(4000);
            }
        }
        return handler;
    }

    @Override
    public String toString() {
        return getName();
    }
}
