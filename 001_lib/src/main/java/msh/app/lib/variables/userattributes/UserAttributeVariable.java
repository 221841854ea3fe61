package msh.app.lib.variables.userattributes;

import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.variables.iface.AbstractVariable;
import msh.lib.base.helpers.StringHelper;

/**
 * Переменная образца - данные из свойств пользователя.
 * {@link UserAttributeType}
 * 
 *
 */
@AllArgsConstructor
public class UserAttributeVariable extends AbstractVariable  {
	
	/**
	 * Плейсхолдер поля, заполненного двоичными данными фото в закодированном в base64 формате.
	 */
	public final static String PHOTO_DATA_PLACEHOLDER = "photoData";
	
	/**
	 * Сколько первых символов base64 декодируется для определения типа (шесть байтов данных).
	 */
	private final static int MAGIC_BASE64_LENGTH = 8;
	
	/**
	 * MIME-тип изображения по умолчанию, если тип кодируемого изображения не распознан.
	 */
	private final static String FALLBACK_MIME_TYPE = "image/jpeg";
	
	/**
	 * Шаблон опции размера фото - вида "50x70" (В пикселях)
	 */
	private final static Pattern SIZE_SPEC = Pattern.compile("(\\d{1,4})?(?:[xX](\\d{1,4}))?");

	/**
	 * Максимально возможное значение размера в пикселях.
	 */
	private final static int MAX_DIMENSION = 2000;
	
	@Getter
	private final String name;
	
	private final String value;

	/**
	 * Names are compared ignoring case. The photo placeholder is checked before photoData. Any
	 * other name returns the stored value, with null becoming an empty string.
	 */
	@Override
	public String proceed(Message message, ContentFormatType format, String extra) {
		if (UserAttributeType.PHOTO.getPlaceholder().equalsIgnoreCase(name)) 
			return proceedPhoto(format, extra);
		if (PHOTO_DATA_PLACEHOLDER.equalsIgnoreCase(name)) 
			return proceedPhotoData(format);
		return Optional
				.ofNullable(value)
				.orElse(StringHelper.empty());			
	}
	
	private String proceedPhoto(ContentFormatType format, String extra) {
		// Photos render only into HTML. Other formats and a null or blank value give an empty
		// string.
		if (!ContentFormatType.HTML.equals(format) || hasNoPhoto())
			return StringHelper.empty();
		return "<img src=\"%s\"%s />".formatted(dataUri(), sizeAttributes(extra));
	}

	private String proceedPhotoData(ContentFormatType format) {
		if (!ContentFormatType.HTML.equals(format) || hasNoPhoto())
			return StringHelper.empty();
		return dataUri();
	}

	private boolean hasNoPhoto() {
		return Objects.isNull(value) || value.isBlank();
	}

	private String dataUri() {
		// Only MIME detection strips whitespace; the value goes into the URI exactly as stored.
		return "data:%s;base64,%s".formatted(detectMimeType(value), value);
	}

	/**
	 * Собирает HTML-атрибуты размера из строки настроек размера.
	 * Допускаются форматы: "50" (только ширина), "x70" (только высота), "50x70" (ширина и высота).
	 * Если формат не соответствует правилам или значения вне допустимого диапазона,
	 * соответствующие атрибуты не добавляются.
	 * @param extra Строка настроек размера
	 * @return HTML-атрибуты размера
	 */
	private String sizeAttributes(String extra) {
		// An extra equal to the variable's own name means no size options were given.
		if (name.equalsIgnoreCase(extra))
			return StringHelper.empty();
		// Both groups are optional, so "" matches and adds nothing. "50x" or "50x70px" fail to
		// match and also add nothing.
		Matcher matcher = SIZE_SPEC.matcher(extra);
		if (!matcher.matches())
			return StringHelper.empty();
		return dimensionAttribute("width", matcher.group(1)) +
				dimensionAttribute("height", matcher.group(2));
	}

	/**
	 * At most four digits reach parseInt, so it cannot overflow. Each side is checked alone, so
	 * "0x70" keeps only height="70". The leading space separates the attribute from src.
	 */
	private String dimensionAttribute(String attribute, String dimension) {
		return Optional
				.ofNullable(dimension)
				.map(Integer::parseInt)
				.filter(size -> size >= 1 && size <= MAX_DIMENSION)
				.map(size -> " %s=\"%d\"".formatted(attribute, size))
				.orElse(StringHelper.empty());
	}
	
	private String detectMimeType(String base64Photo) {
		return decodeMagicBytes(base64Photo)
				.map(UserAttributeVariable::mimeTypeFromMagicBytes)
				.orElse(FALLBACK_MIME_TYPE);
	}

	/**
	 * Возвращает несколько первых байтов фото, по которым определяется тип файла.
	 * Декодируются только первые символы Base64 (без пробельных символов), а не всё фото.
	 * 
	 * @param base64Photo Фото в Base64
	 * @return Первые байты фото или пустой `Optional`, если их не удалось декодировать
	 */
	private static Optional<byte[]> decodeMagicBytes(String base64Photo) {
		try {
			final var strippedBase64 = base64Photo.replaceAll("\\s", "");
			// Eight Base64 characters carry 8 × 6 = 48 bits, which is six bytes. That covers the
			// longest four-byte signature checked below.
			final var magicBase64 = strippedBase64.substring(0, Math.min(MAGIC_BASE64_LENGTH, strippedBase64.length()));
			return Optional.of(Base64.getDecoder().decode(magicBase64));
		} catch (IllegalArgumentException exception) {
			return Optional.empty();
		}
	}

	private static String mimeTypeFromMagicBytes(byte[] magicBytes) {
		if (startsWith(magicBytes, 0xFF, 0xD8, 0xFF))
			return "image/jpeg";
		if (startsWith(magicBytes, 0x89, 0x50, 0x4E, 0x47))
			return "image/png";
		if (startsWith(magicBytes, 0x47, 0x49, 0x46, 0x38))
			return "image/gif";
		return FALLBACK_MIME_TYPE;
	}

	private static boolean startsWith(byte[] bytes, int... magic) {
		// Java bytes are signed, so masking with 0xFF is needed for a 0xFF byte to equal the int
		// 255. An array shorter than the signature never matches.
		return bytes.length >= magic.length
				&& IntStream.range(0, magic.length).allMatch(index -> (bytes[index] & 0xFF) == magic[index]);
	}

}
