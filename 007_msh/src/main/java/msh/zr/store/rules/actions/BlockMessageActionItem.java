/*
 * Rule action that stops a message by discard, reject, tempfail or a custom reply. A null type
 * counts as DISCARD. Only CUSTOM carries responseCode, statusCode and message into the
 * MilterHandlerStatus; the other types map to a fixed status type.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.iface.MilterHandlerStatusType;

/**
 * No JSON constructor is declared, so the fields stay as given and a null type is resolved each
 * time it is used.
 */
public record BlockMessageActionItem(BlockMessageType type, String responseCode, String statusCode, String message) implements PolicyRuleActionData {
	@Override
	@JsonIgnore
	public String getDisplayName() {
		if (type == BlockMessageType.CUSTOM) {
			return "Block message - Custom, Response: %s, Status: %s, Message: %s".formatted(
				responseCode,
				statusCode,
				message
			);
		}

		return "Block message - %s".formatted((Objects.isNull(type) ? BlockMessageType.DISCARD : type).getLabel());
	}

	@Override
	public IActionDesc toMilterDesc() {
		BlockMessageType resolved = Objects.isNull(type) ? BlockMessageType.DISCARD : type;

		if (resolved == BlockMessageType.CUSTOM) {
			return new BlockMessageActionDesc(new MilterHandlerStatus(responseCode, statusCode, message));
		}

		return new BlockMessageActionDesc(new MilterHandlerStatus(toMilterStatusType(resolved)));
	}

	private static MilterHandlerStatusType toMilterStatusType(BlockMessageType type) {
		return switch (type) {
			case REJECT -> MilterHandlerStatusType.REJECT;
			case TEMPFAIL -> MilterHandlerStatusType.TEMPFAIL;
			// CUSTOM is listed only to keep the switch exhaustive; toMilterDesc handles CUSTOM
			// before it calls this.
			case DISCARD, CUSTOM -> MilterHandlerStatusType.DISCARD;
		};
	}
}
