// <quill-editor>: the template designer's HTML editor (QuillEditor.java). Its "value" property holds the
// editor's HTML and is sent to the server with "value-changed"; the link button asks the server for the link
// with "link-requested" (detail.text: the selected text). Images can be resized (blot formatter), tables edited.
import Quill from 'quill';
import BlotFormatter from '@enzedonline/quill-blot-formatter2';
import QuillTableBetter from 'quill-table-better';
import 'quill/dist/quill.snow.css';
import '@enzedonline/quill-blot-formatter2/dist/css/quill-blot-formatter2.css';
import 'quill-table-better/dist/quill-table-better.css';

Quill.register({ 'modules/blotFormatter2': BlotFormatter, 'modules/table-better': QuillTableBetter }, true);

class QuillEditorElement extends HTMLElement {
  constructor() {
    super();
    this._value = '';
  }

  connectedCallback() {
    if (this._quill) {
      return;
    }
    const container = document.createElement('div');
    this.appendChild(container);
    this._quill = new Quill(container, {
      theme: 'snow',
      modules: {
        table: false,
        toolbar: {
          container: [
            [{ header: [1, 2, 3, false] }, { font: [] }, { size: [] }],
            ['bold', 'italic', 'underline', 'strike'],
            [{ color: [] }, { background: [] }, { align: [] }],
            [{ list: 'ordered' }, { list: 'bullet' }, { indent: '-1' }, { indent: '+1' }],
            ['link', 'image', 'table-better'],
            ['clean']
          ],
          handlers: { link: () => this._requestLink() }
        },
        'table-better': { menus: ['column', 'row', 'merge', 'table', 'cell', 'wrap', 'delete'], toolbarTable: true },
        keyboard: { bindings: QuillTableBetter.keyboardBindings },
        blotFormatter2: {}
      }
    });
    this._setHtml(this._value);
    this._quill.on('text-change', () => {
      // getSemanticHTML writes every space as &nbsp;; single ones go back to plain spaces so that lines wrap.
      const html = this._quill.getSemanticHTML().replace(/(?<!&nbsp;)&nbsp;(?!&nbsp;)/g, ' ');
      if (html !== this._value) {
        this._value = html;
        this.dispatchEvent(new CustomEvent('value-changed', { detail: { value: html } }));
      }
    });
  }

  get value() {
    return this._value;
  }

  set value(html) {
    const next = html == null ? '' : String(html);
    if (next === this._value) {
      return;
    }
    this._value = next;
    this._setHtml(next);
  }

  insertText(text) {
    const quill = this._quill;
    const range = quill.getSelection(true);
    quill.insertText(range.index, text, Quill.sources.USER);
    quill.setSelection(range.index + text.length, 0, Quill.sources.SILENT);
  }

  focusStart() {
    this._quill.setSelection(0, 0);
  }

  applyLink(display, url) {
    const quill = this._quill;
    const range = this._linkRange || quill.getSelection(true) || { index: quill.getLength() - 1, length: 0 };
    const text = display || url;
    quill.deleteText(range.index, range.length, Quill.sources.USER);
    quill.insertText(range.index, text, 'link', url, Quill.sources.USER);
    quill.setSelection(range.index + text.length, 0, Quill.sources.SILENT);
    this._linkRange = null;
  }

  _requestLink() {
    const range = this._quill.getSelection(true);
    this._linkRange = range;
    const text = range && range.length > 0 ? this._quill.getText(range.index, range.length) : '';
    this.dispatchEvent(new CustomEvent('link-requested', { detail: { text } }));
  }

  _setHtml(html) {
    if (!this._quill) {
      return;
    }
    // As the table module asks: the contents are replaced by an update, not setContents.
    const delta = this._quill.clipboard.convert({ html });
    this._quill.setText('', Quill.sources.SILENT);
    this._quill.updateContents(delta, Quill.sources.SILENT);
  }
}

customElements.define('quill-editor', QuillEditorElement);
